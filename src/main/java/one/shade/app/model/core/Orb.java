/*
 * Models one orb device: its zone, GUID, address, MAC, icon and name, plus its associations with
 * eclipses. Power, the pendant flag, moods, features and the wheel are all delegated to an
 * OrbControl that is created in the constructor and never replaced. Setting the address also sets
 * the GUID, which House uses for lookups by either value. The zone drives which mood icon is shown
 * and which orbs count as neighbors for previous and next.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Orb extends Controllable implements Comparable<Orb>, Serializable {
    public static final String DEFAULT_NAME = "Unnamed orb";
    private static final IconOrb DEFAULT_ICON = IconOrb.NORMAL;

    /**
     * Null means the orb is zoneless; setZone takes only a non-null zone.
     */
    private Zone zone;
    private long guid;
    private IconOrb icon;
    @Nullable
    private String name;

    private String mac;
    private int address;

    private boolean isNameSet;

    @NonNull
    private final OrbControl orbControl;

    /**
     * associate keeps at most one association per eclipse GUID.
     */
    private Set<EclipseAssociation> eclipseAssociations;

    public Orb() {
        this.icon = DEFAULT_ICON;
        this.isNameSet = false;
        this.orbControl = OrbControl.defaultControls();
        this.eclipseAssociations = new HashSet<>();
    }

    public Zone getZone() {
        return zone;
    }

    /**
     * Also makes the orb's current mood match the zone's current mood.
     */
    public void setZone(@NonNull Zone zone) {
        this.zone = zone;
        orbControl.setCurrentMood(zone.getCurrentMood());
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public int getMoodIndex() {
        return orbControl.getCurrentMoodIndex();
    }

    public void setMoodIndex(int moodIndex) {
        orbControl.updateMoodIndex(moodIndex);
    }

    public void updateMood(int index, Mood mood) {
        orbControl.updateMoodOrder(mood, index);
    }

    public boolean hasMoodIndex(int index) {
        return orbControl.hasMoodIndex(index);
    }

    public boolean getPower() {
        return orbControl.isPower();
    }

    public void setPower(boolean power) {
        orbControl.setPower(power);
    }

    public boolean getIsPendant() {
        return orbControl.isPendant();
    }

    public void setIsPendant(boolean pendant) {
        orbControl.setPendant(pendant);
    }

    public List<Feature> getFeatureList() {
        return orbControl.getFeatureList();
    }

    public void addFeature(FeatureType type) {
        orbControl.addFeature(type);
    }

    public void deleteFeature(Feature feature) {
        orbControl.deleteFeature(feature);
    }

    public void setPosition(Feature feature, int featurePos) {
        orbControl.setFeaturePosition(feature, featurePos);
    }

    /**
     * An index-only mood with top warm and top cold at 10 and every other level at 0.
     */
    @NonNull
    private Mood defaultMood(int index) {
        Mood defaultMood = new Mood(index);
        defaultMood.setTopWarm(10);
        defaultMood.setTopCold(10);
        return defaultMood;
    }

    public Mood getCurrentMood() {
        return orbControl.getCurrentMood();
    }

    public List<Mood> getMoodList() {
        return orbControl.getMoodList();
    }

    /**
     * Uses comparisons instead of subtracting GUIDs, so large long values cannot overflow into the
     * wrong sign.
     */
    @Override
    public int compareTo(@NonNull Orb orb) {
        long guid = getGuid();
        long otherGuid = orb.getGuid();

        return guid < otherGuid ? -1
                : guid == otherGuid ? 0
                : +1;
    }

    public IconOrb getIcon() {
        return icon;
    }

    public void setIcon(IconOrb icon) {
        this.icon = icon;
    }

    /**
     * Without a set name this returns DEFAULT_NAME.
     */
    @Nullable
    public String getName() {
        return isNameSet ? name : computedName();
    }

    /**
     * Passing null clears the name, so getName reverts to the default.
     */
    public void setName(@Nullable String name) {
        this.name = name;
        isNameSet = name != null;
    }

    public void enableFeature(FeatureType type) {
        getFeature(type).enable();
    }

    public void disableFeature(FeatureType type) {
        getFeature(type).disable();
    }

    private Feature getFeature(FeatureType type) {
        return orbControl.getFeature(type);
    }

    public Wheel getWheel() {
        return orbControl.getWheel(this);
    }

    public void zoneWheelUpdate(Wheel wheel) {
        getWheel().apply(wheel);
    }

    public boolean isZoneless() {
        return zone == null;
    }

    public Mood getMood(int index) {
        return orbControl.getMood(index);
    }

    /**
     * When there is no current mood, the first mood in the list becomes current; this requires the
     * mood list to be non-empty, since get(0) throws on an empty list.
     */
    public Wheel getUpdatedWheel() {
        Wheel wheel = orbControl.getWheel(this);

        Mood currentMood = orbControl.getCurrentMood();
        if (currentMood == null) {
            currentMood = orbControl.getMoodList().get(0);
            orbControl.updateMoodIndex(currentMood.getMoodIndex());
        }

        wheel.applyMood(currentMood);

        return wheel;
    }

    /**
     * A second association with an eclipse of the same GUID is ignored.
     */
    public void associate(@NonNull Eclipse eclipse) {
        if (!isAssociated(eclipse)) {
            EclipseAssociation association = new EclipseAssociation(eclipse);
            eclipseAssociations.add(association);
        }
    }

    public void removeAssociation(@NonNull Eclipse eclipse) {
        if (isAssociated(eclipse)) {
            EclipseAssociation association = getAssociation(eclipse);
            eclipseAssociations.remove(association);
        }
    }

    public void changeAssociation(@NonNull Eclipse eclipse, EclipseAssociation.AssociationType type) {
        if (isAssociated(eclipse)) {
            changeAssociation(getAssociation(eclipse), type);
        }
    }

    /**
     * Changes the type only when the association belongs to this orb and its type differs.
     */
    public void changeAssociation(@NonNull EclipseAssociation association, EclipseAssociation.AssociationType type) {
        if (eclipseAssociations.contains(association) && association.getType() != type) {
            association.setType(type);
        }
    }

    private boolean isAssociated(@NonNull Eclipse eclipse) {
        for (EclipseAssociation association : eclipseAssociations) {
            if (eclipse.getGuid() == association.getGuid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last association with a matching GUID, or null when there is none.
     */
    @Nullable
    private EclipseAssociation getAssociation(@NonNull Eclipse eclipse) {
        EclipseAssociation association = null;

        for (EclipseAssociation candidate : eclipseAssociations) {
            if (eclipse.getGuid() == candidate.getGuid()) {
                association = candidate;
            }
        }

        return association;
    }

    public Set<EclipseAssociation> getAssociations() {
        return eclipseAssociations;
    }

    public IconMood getCurrentMoodIcon() {
        Mood currentMood = getCurrentMood();
        return currentMood != null ? currentMood.getIcon() : IconMood.DEFAULT;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setAddress(int address) {
        // As for an eclipse, the guid mirrors the address, so the orb screen finds this orb.
        this.address = address;
        guid = address;
    }

    public int getAddress() {
        return address;
    }

    /**
     * Uses the zone's mood index to pick this orb's own mood; if the orb is zoneless or has no
     * mood at that index, it falls back to the orb's current mood icon, which is DEFAULT when
     * there is no current mood.
     */
    public IconMood getCurrentZoneMoodIcon() {
        if (zone == null) {
            // No zone, get the current mood of the orb
            return getCurrentMoodIcon();
        } else {
            Mood mood = getMood(zone.getMoodIndex());
            if (mood == null) {
                return getCurrentMoodIcon();
            } else {
                return mood.getIcon();
            }
        }
    }

    /**
     * The raw name for saving, without the default that getName supplies.
     */
    @Nullable
    public String getSaveName() {
        return name;
    }

    public boolean isNameSet() {
        return isNameSet;
    }

    public void setNameSet(boolean nameSet) {
        isNameSet = nameSet;
    }

    private String computedName() {
        return DEFAULT_NAME;
    }

    @NonNull
    public OrbControl getOrbControl() {
        return orbControl;
    }

    public Orb previousOrb() {
        return orbOffset(-1);
    }

    public Orb nextOrb() {
        return orbOffset(+1);
    }

    /**
     * Wraps around the zone's orb list. With 4 orbs and this orb at index 0, an offset of -1 gives
     * mod(-1, 4) = 3, the last orb. Zoneless orbs return null.
     */
    public Orb orbOffset(int offset) {
        if (zone == null) return null;
        List<Orb> orbs = zone.getOrbs();
        return orbs.get(mod(orbs.indexOf(this) + offset, orbs.size()));
    }

    /**
     * Java's % keeps the sign of the dividend, so adding b and taking % again gives a value from 0
     * to b-1; b must not be zero.
     */
    private static int mod(int a, int b) {
        return (a % b + b) % b;
    }
}
