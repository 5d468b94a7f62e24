package one.shade.app.model.storage.v1;

/**
 * Used as OrbData.orbControl; it adds only the pendant flag to the base control data.
 */
public class OrbControlData extends BasicControlData {
    /** Orb only: Whether it is a pendant or not. */
    public boolean isPendant; 
}
