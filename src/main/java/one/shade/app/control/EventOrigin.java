package one.shade.app.control;

/**
 * High-level enum describing where an event originated: the local GUI or
 * the network.
 * 
 * 
 */
public enum EventOrigin {
	/**
	 * Passed unchanged to every listener, so each can tell local edits from network updates.
	 */
	GUI, NET
}
