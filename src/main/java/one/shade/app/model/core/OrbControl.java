/*
 * BasicControl plus a pendant flag; defaultControls just returns a new instance, with the flag
 * false.
 */
package one.shade.app.model.core;

public class OrbControl extends BasicControl {

    private boolean isPendant;

    public boolean isPendant() {
        return isPendant;
    }

    public void setPendant(boolean isPendant) {
        this.isPendant = isPendant;
    }

    public static OrbControl defaultControls() {
        return new OrbControl();
    }
}
