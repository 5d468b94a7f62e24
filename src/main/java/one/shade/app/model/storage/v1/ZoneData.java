/*
 * Serializable record of one zone: icon, name, numeric zone id, basic control settings, and the
 * lists of its orbs and eclipses.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;
import java.util.List;

public class ZoneData implements Serializable {
    public static final long serialVersionUID = 1L;
    
    public int icon;
    public String name;
    public int zoneId;
    
    public BasicControlData basicControl;
    
    public List<OrbData> orbs;
    
    public List<EclipseData> eclipses;
}
