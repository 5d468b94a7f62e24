/*
 * Serializable wheel state: top and bottom warm/cold wheels, a middle color wheel, which wheel is
 * selected, and the zone, orb and moods it refers to.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;

public class WheelData implements Serializable {
    public static final long serialVersionUID = 1L;
    
    public WarmColdWheelData topWheel;
    public WarmColdWheelData bottomWheel;
    public ColorWheelData midWheel;
    
    public int selectedWheel;
    
    public int currentIconMood;
    
    /**
     * These four references start as null and moodIndex as 0 until a caller sets them.
     */
    public ZoneData zone = null;
    public OrbData orb = null;
    public MoodData mood = null;
    public MoodData houseMood = null;
    
    public int moodIndex = 0;
}
