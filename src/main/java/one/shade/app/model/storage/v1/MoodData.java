/*
 * Serializable record of one mood: its name, icon and index, warm and cold levels for the top and
 * bottom, and a middle intensity with red, green and blue values.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;

public class MoodData implements Serializable {
    public static final long serialVersionUID = 1L;
    
    public String name;
    
    public int icon;
    
    public int moodIndex;
    
    public int topWarm;
    
    public int topCold;
    
    public int bottomWarm;
    
    public int bottomCold;
    
    public int midIntensity;
    
    public int midRed;
    
    public int midGreen;
    
    public int midBlue;
    
    public boolean customName;
}
