/*
 * Holds one mood's light settings: warm and cold levels for the top and the bottom, and an
 * intensity plus red, green and blue for the middle, along with an index, an icon and an optional
 * custom name. getName returns the custom name only when the flag is set and otherwise asks
 * IconUtil for a name derived from the icon. apply copies only the eight light values, while the
 * copy constructor and duplicate also copy the index and the icon but never the name.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;

import java.io.Serializable;

import one.shade.app.view.IconUtil;

public class Mood implements Serializable {

    private static final IconMood DEFAULT_ICON = IconMood.DEFAULT;

    /**
     * House keeps this equal to the mood's position in the house mood list.
     */
    private int moodIndex;

    private int topWarm;
    private int topCold;
    private int bottomWarm;
    private int bottomCold;
    private int midIntensity;
    private int midRed;
    private int midGreen;
    private int midBlue;

    private String name;
    /**
     * Decides whether getName returns the stored name; setInternalName can set the name and this
     * flag independently of each other.
     */
    private boolean customName;

    private IconMood icon;

    /**
     * All light values stay 0 and the icon is DEFAULT, with no custom name.
     */
    public Mood(int moodIndex) {
        this.moodIndex = moodIndex;
        icon = DEFAULT_ICON;
    }

    public Mood(int moodIndex, int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity,
                int midRed, int midGreen, int midBlue, IconMood icon) {
        this.moodIndex = moodIndex;
        this.topWarm = topWarm;
        this.topCold = topCold;
        this.bottomWarm = bottomWarm;
        this.bottomCold = bottomCold;
        this.midIntensity = midIntensity;
        this.midRed = midRed;
        this.midGreen = midGreen;
        this.midBlue = midBlue;
        this.icon = icon;
    }

    public String getName() {
        return customName ? name : IconUtil.getDefaultMoodName(icon);
    }

    /**
     * Marks the name as custom even when it is null, in which case getName returns null.
     */
    public void setName(String name) {
        this.name = name;
        customName = true;
    }

    /**
     * getName falls back to the icon-derived name from here on.
     */
    public void resetName() {
        name = null;
        customName = false;
    }

    public int getMoodIndex() {
        return moodIndex;
    }

    public void setMoodIndex(int moodIndex) {
        this.moodIndex = moodIndex;
    }

    public int getTopWarm() {
        return topWarm;
    }

    public void setTopWarm(int topWarm) {
        this.topWarm = topWarm;
    }

    public int getTopCold() {
        return topCold;
    }

    public void setTopCold(int topCold) {
        this.topCold = topCold;
    }

    public int getBottomWarm() {
        return bottomWarm;
    }

    public void setBottomWarm(int bottomWarm) {
        this.bottomWarm = bottomWarm;
    }

    public int getBottomCold() {
        return bottomCold;
    }

    public void setBottomCold(int bottomCold) {
        this.bottomCold = bottomCold;
    }

    public int getMidIntensity() {
        return midIntensity;
    }

    public void setMidIntensity(int midIntensity) {
        this.midIntensity = midIntensity;
    }

    public int getMidRed() {
        return midRed;
    }

    public void setMidRed(int midRed) {
        this.midRed = midRed;
    }

    public int getMidGreen() {
        return midGreen;
    }

    public void setMidGreen(int midGreen) {
        this.midGreen = midGreen;
    }

    public int getMidBlue() {
        return midBlue;
    }

    public void setMidBlue(int midBlue) {
        this.midBlue = midBlue;
    }

    public IconMood getIcon() {
        return icon;
    }

    public void setIcon(IconMood icon) {
        this.icon = icon;
    }

    /**
     * Copies only the light levels; this mood's index, icon and name stay as they are.
     */
    public void apply(Mood mood) {
        setTopWarm(mood.getTopWarm());
        setTopCold(mood.getTopCold());
        setBottomWarm(mood.getBottomWarm());
        setBottomCold(mood.getBottomCold());
        setMidIntensity(mood.getMidIntensity());
        setMidRed(mood.getMidRed());
        setMidGreen(mood.getMidGreen());
        setMidBlue(mood.getMidBlue());
    }

    /**
     * The result has the same index and icon but no custom name, so its getName falls back to the
     * icon-derived name.
     */
    public static Mood duplicate(Mood mood) {
        Mood result = new Mood(mood);
        result.setIcon(mood.getIcon());
        return result;
    }

    public Mood(@NonNull Mood mood) {
        moodIndex = mood.getMoodIndex();
        topWarm = mood.getTopWarm();
        topCold = mood.getTopCold();
        bottomWarm = mood.getBottomWarm();
        bottomCold = mood.getBottomCold();
        midIntensity = mood.getMidIntensity();
        midRed = mood.getMidRed();
        midGreen = mood.getMidGreen();
        midBlue = mood.getMidBlue();

        icon = mood.getIcon();
    }

    /**
     * The raw stored field, which can be null even when getName is not.
     */
    public String getInternalName() {
        return name;
    }

    public boolean isCustomName() {
        return customName;
    }

    public void setInternalName(String name, boolean custom) {
        this.name = name;
        this.customName = custom;
    }
}
