/*
 * Serializable record of one orb: icon and name, its zone, a numeric address, control settings,
 * eclipse associations and a MAC string.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;
import java.util.Set;

public class OrbData implements Serializable {
    public static final long serialVersionUID = 1L;
    
    public int icon;

    public String name;

    public boolean isNameSet;

    public ZoneData zone;

    public int address;
    
    public OrbControlData orbControl;
    
    public Set<EclipseAssociationData> eclipseAssociations;
    
    public String mac;
}
