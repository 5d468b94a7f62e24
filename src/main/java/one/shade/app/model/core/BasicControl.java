/*
 * Keeps one control's moods, features, wheel and power state. A new control starts with six
 * default moods indexed 0 to 5 and the eco mode and demo features. The current mood is tracked
 * both as a Mood object and as a plain index: updateMoodIndex and updateMoodOrder set the object,
 * and getCurrentMoodIndex prefers it, falling back to the stored index. Moods are found by the
 * index each mood carries, except in getMood, which reads by list position.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the moods, features, wheel and power state of a control.
 */
@SuppressWarnings("UnusedDeclaration")
public class BasicControl implements Serializable {

    private Wheel wheel;
    private List<Mood> moodList = defaultMoods();
    private List<Feature> featureList = defaultFeatures();
    private int moodIndex;
    private Mood currentMood;
    private boolean hasMoodSelected;
    private boolean power;

    public Wheel getWheel(Object owner) {
        // Created lazily on the first call with the given owner; later calls return the same wheel
        // whatever owner they pass.
        if (wheel == null) {
            wheel = Wheel.createDefaultWheel(owner);
        }
        return wheel;
    }

    public int getCurrentMoodIndex() {
        // With no current mood object the stored index is returned, e.g. after
        // setInternalMoodIndex(3) alone this gives 3.
        if (currentMood == null) {
            return moodIndex;
        }
        return currentMood.getMoodIndex();
    }

    public boolean isPower() {
        return power;
    }

    public void setPower(boolean power) {
        this.power = power;
    }

    public List<Mood> getMoodList() {
        return moodList;
    }

    public void setMoodList(List<Mood> moodList) {
        this.moodList = moodList;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }

    public void setWheel(Wheel wheel) {
        this.wheel = wheel;
    }

    public Mood getCurrentMood() {
        return currentMood;
    }

    public void setCurrentMood(Mood currentMood) {
        this.currentMood = currentMood;
    }

    public boolean isHasMoodSelected() {
        return hasMoodSelected;
    }

    public void setHasMoodSelected(boolean hasMoodSelected) {
        this.hasMoodSelected = hasMoodSelected;
    }

    public void updateMoodIndex(int moodIndex) {
        // Takes the first mood whose own index matches; if none matches, the current mood keeps
        // its old value, while the stored index is updated anyway.
        for (Mood mood : moodList) {
            if (mood.getMoodIndex() == moodIndex) {
                this.currentMood = mood;
                break;
            }
        }
        this.moodIndex = moodIndex;
    }

    /**
     * adds a mood to the list if it is not already contained
     */
    public void addMood(Mood mood) {
        if (!moodList.contains(mood)) {
            moodList.add(mood);
        }
    }

    /**
     * Gives the mood the new index, appends it if the list does not yet contain it and makes it
     * the current mood; other moods keep their indexes, so two moods may then share one.
     */
    public void updateMoodOrder(@NonNull Mood mood, int moodIndex) {
        mood.setMoodIndex(moodIndex);
        if (!moodList.contains(mood)) {
            moodList.add(mood);
        }
        this.currentMood = mood;
    }

    public boolean hasMoodIndex(int moodIndex) {
        for (Mood mood : moodList) {
            if (mood.getMoodIndex() == moodIndex) {
                return true;
            }
        }
        return false;
    }

    public void addFeature(FeatureType type) {
        // A fresh feature is built on each call, so the contains check skips it only if Feature
        // equality matches it to an existing entry.
        Feature feature = FeatureFactory.constructFeature(type);
        if (!featureList.contains(feature)) {
            featureList.add(feature);
        }
    }

    public void deleteFeature(Feature feature) {
        featureList.remove(feature);
    }

    public void setFeaturePosition(Feature feature, int position) {
        if (!featureList.contains(feature)) {
            return;
        }

        // Out-of-range positions are clamped: with two features, position 5 becomes 1 and -3
        // becomes 0.
        if (position < 0) {
            position = 0;
        } else if (position >= featureList.size()) {
            position = featureList.size() - 1;
        }

        int curPosition = featureList.indexOf(feature);
        if (position != curPosition) {
            // after removal, inserting at the clamped position places the feature there
            featureList.remove(feature);
            featureList.add(position, feature);
        }
    }

    @Nullable
    public Feature getFeature(FeatureType type) {
        Feature searchFeature = null;
        // The loop does not stop at the first match, so if several features share a type the last
        // one is returned; null if none matches.
        for (Feature feature : featureList) {
            if (feature.getType() == type) {
                searchFeature = feature;
            }
        }
        return searchFeature;

    }

    @NonNull
    public static List<Mood> defaultMoods() {
        List<Mood> moodList = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            moodList.add(getDefaultMood(i));

        }
        return moodList;

    }

    private static Mood getDefaultMood(int i) {
        // defaultMoods only asks for indexes 0 to 5; any other index gets the DEFAULT icon and
        // all-zero values.
        switch (i) {

            case 0:
                return new Mood(i, 0, 0, 50, 0, 0, 36, 0, 0, IconMood.NIGHT);
            case 1:
                return new Mood(i, 0, 0, 300, 0, 0, 200, 40, 0, IconMood.COFFEE);
            case 2:
                return new Mood(i, 500, 0, 1000, 0, 0, 300, 70, 0, IconMood.DINNER);
            case 3:
                return new Mood(i, 300, 1000, 1500, 1000, 300, 0, 0, 300, IconMood.BOOK);

            case 4:
                return new Mood(i, 4000, 4000, 800, 600, 0, 0, 0, 0, IconMood.COMPUTER);
            case 5:
                return new Mood(i, 0, 4000, 0, 4000, 0, 0, 1000, 4000, IconMood.ENERGIZE);
            default:
                return new Mood(i, 0, 0, 0, 0, 0, 0, 0, 0, IconMood.DEFAULT);


        }
    }

    @NonNull
    public static List<Feature> defaultFeatures() {
        List<Feature> featureList = new ArrayList<>();
        featureList.add(FeatureFactory.constructFeature(FeatureType.ECO_MODE));
        featureList.add(FeatureFactory.constructFeature(FeatureType.DEMO));
        return featureList;
    }

    /**
     * retrieves the mood at the given position of the mood list
     *
     * @param moodIndex - the position in the mood list
     * @return the mood at that position, or null if the position is beyond the list
     */
    @Nullable
    public Mood getMood(int moodIndex) {
        if (moodIndex >= moodList.size()) {
            return null;
        }
        return moodList.get(moodIndex);
    }

    public int getInternalMoodIndex() {
        return moodIndex;
    }

    public Wheel getInternalWheel() {
        return wheel;
    }

    public void setInternalMoodIndex(int moodIndex) {
        this.moodIndex = moodIndex;
    }

    public void swapMood(Mood sourceMood, Mood destinationMood) {
        // Rebuilds the list by mood index: with moods indexed 0, 1, 2, swapping source 0 with
        // destination 2 gives the order destination, mood 1, source, after which the two swapped
        // moods also trade indexes so source carries 2 and destination 0.
        List<Mood> replacedMood = new ArrayList<>();
        for (Mood mood : moodList) {
            if (mood.getMoodIndex() == sourceMood.getMoodIndex()) {
                replacedMood.add(destinationMood);
            } else if (mood.getMoodIndex() == destinationMood.getMoodIndex()) {
                replacedMood.add(sourceMood);
            } else {
                replacedMood.add(mood);
            }
        }
        // Clearing and refilling keeps the same list object, so references obtained from
        // getMoodList see the new order.
        moodList.clear();
        moodList.addAll(replacedMood);
        int sourceMoodIndex = sourceMood.getMoodIndex();
        sourceMood.setMoodIndex(destinationMood.getMoodIndex());
        destinationMood.setMoodIndex(sourceMoodIndex);
    }
}
