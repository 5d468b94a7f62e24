/*
 * Serializable snapshot of one control's power flag, mood index, mood list, current mood and
 * wheel, written and read by the house data factory.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;
import java.util.List;

public class BasicControlData implements Serializable {

    public static final long serialVersionUID = 1L;

    public List<FeatureData> featureList;
    public List<MoodData> moodList;

    public MoodData currentMood;
    public WheelData wheel;

    public boolean power;
    public int moodIndex;
    public boolean hasMoodSelected;

}
