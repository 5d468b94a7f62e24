/*
 * Serializable snapshot of a house: its name and version, the house moods, orbs (with and without
 * a zone), eclipses and zones by integer id, lookup maps keyed by MAC string, and a wheel state
 * for each mood.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HouseData implements Serializable {
    public static final long serialVersionUID = 1L;
    
    public int version;
    
    public String houseName;
    
    public List<MoodData> houseMoods;
    
    public Set<OrbData> orbs;
    
    public Set<OrbData> zonelessOrbs;
    
    public Set<EclipseData> eclipses;
    
    public Map<Integer, ZoneData> zones;
    
    public Map<String, OrbData> macToOrb;
    
    public Map<String, EclipseData> macToEclipse;
    
    /**
     * MoodData does not override equals or hashCode, so this map finds an entry only with the same
     * MoodData object, not with an equal copy.
     */
    public Map<MoodData, WheelData> moodWheelMap;
}
