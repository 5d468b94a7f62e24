/*
 * Orb icon choices; a new Orb starts with NORMAL.
 */
package one.shade.app.model.core;

public enum IconOrb {
    NORMAL,
    UPSIDE_DOWN
}
