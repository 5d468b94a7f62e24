package one.shade.app.model.storage.v1;

import java.io.Serializable;

/**
 * Serialisable data of an :class:`Eclipse`.
 */
public class EclipseData implements Serializable {

    /**
     * There is no equals or hashCode override, so the factory's lookup maps key these by identity.
     */
    public static final long serialVersionUID = 1L;

    /**
     * The required attributes to re-generating an
     * :class:`Eclipse` object.
     */
    public String mac;
    public int address;
    public String name;
    public boolean isNameSet;
}
