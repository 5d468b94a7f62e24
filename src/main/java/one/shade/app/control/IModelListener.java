package one.shade.app.control;

/**
 * An IModelListener is a listening callback that will begin execution of a
 * registered function when an EventBus publishes an event of the given type in
 * the passed callback
 * 
 * 
 * 
 */
public interface IModelListener {
    /**
     * The type of data depends on eventType, for example Orb for ORB_NAME, OrbFeaturePair for
     * FEATURE_CHANGE, Boolean for CONNECTION_CHANGE.
     */
    void handleEvent(ModelChange eventType, Object data, EventOrigin origin);
}
