/*
 * Groups orbs and eclipses into a numbered zone that keeps one power state and one mood list in a
 * BasicControl and copies them down to its orbs. Adding a member detaches it from its previous
 * zone, registers it with the house when one is set, and re-sorts the list. Power and mood changes
 * are written to the BasicControl first and then applied to every orb, while updatePowerStatus
 * works the other way and derives zone power from the orbs. Each zone listens for wheel changes
 * and forwards its own wheel to its orbs. Zones order by zoneId, which zoneOffset uses to step
 * through the house's sorted zones.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import one.shade.app.control.Action;
import one.shade.app.control.ModelChange;
import one.shade.app.model.SingletonHouse;

public class Zone extends Controllable implements Comparable<Zone>, Serializable {
    @NonNull
    private final List<Orb> orbs;
    @NonNull

    private final BasicControl basicControl;
    /**
     * Kept in ascending guid order by addEclipse.
     */
    private List<Eclipse> eclipses;
    private String name;
    private IconZone icon = IconZone.LIVING_ROOM;
    private final int zoneId;

    private House house;

    /**
     * A new zone starts powered on, with empty orb and eclipse lists and no house.
     */
    public Zone(int zoneId) {
        this.zoneId = zoneId;
        this.orbs = new ArrayList<>();
        this.eclipses = new ArrayList<>();
        this.basicControl = new BasicControl();
        this.basicControl.setPower(true);
        // Registers one listener for each Zone instance; nothing in this class removes it.
        setupZoneWheelListener();
    }

    public int getZoneId() {
        return zoneId;
    }

    public IconZone getIcon() {
        return icon;
    }

    /**
     * Moves the orb into this zone. The old zone's list loses it first, and the house is told only
     * after setHouse has been called.
     */
    public void addOrb(@NonNull Orb orb) {
        Zone otherZone = orb.getZone();
        // Returns early when the orb already points here, so it is not added to the list twice.
        if (otherZone == this) return;
        if (otherZone != null)
            otherZone.removeOrb(orb);

        orbs.add(orb);
        orb.setZone(this);
        if (this.house != null) this.house.addOrb(orb);
        // Relies on Orb's natural ordering.
        Collections.sort(orbs);
    }

    /**
     * Only edits this list; the orb's zone reference and the house are left as they are.
     */
    public void removeOrb(Orb orb) {
        orbs.remove(orb);
    }

    public boolean contains(Orb orb) {
        return orbs.contains(orb);
    }

    public void addEclipse(@NonNull Eclipse eclipse) {
        Zone otherZone = eclipse.getZone();
        if (otherZone == this) return;
        if (otherZone != null) otherZone.removeEclipse(eclipse);

        eclipses.add(eclipse);
        eclipse.setZone(this);
        if (this.house != null) this.house.addEclipse(eclipse);
        // Orders by guid, so eclipses added with guids 7 then 3 end up as 3, 7.
        Collections.sort(eclipses, (a, b) -> Long.compare(a.getGuid(), b.getGuid()));
    }

    public void removeEclipse(Eclipse eclipse) {
        eclipses.remove(eclipse);
    }

    public boolean containsEclipse(Eclipse eclipse) {
        return eclipses.contains(eclipse);
    }

    public List<Eclipse> getEclipses() {
        return eclipses;
    }

    public int getMoodIndex() {
        return basicControl.getCurrentMoodIndex();
    }

    public void setMoodIndex(int moodIndex) {
        updateMoodIndex(moodIndex, true);
    }

    /**
     * With syncToOrbs false only the zone's own index changes. In both cases setPower(true) still
     * powers on every orb.
     */
    public void updateMoodIndex(int moodIndex, boolean syncToOrbs) {
        basicControl.updateMoodIndex(moodIndex);
        if (syncToOrbs) {
            for (Orb orb : orbs) orb.setMoodIndex(moodIndex);
        }
        setPower(true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NonNull
    public List<Orb> getOrbs() {
        return orbs;
    }

    public boolean getPower() {
        return basicControl.isPower();
    }

    public void setPower(boolean power) {
        basicControl.setPower(power);
        for (Orb orb : orbs) orb.setPower(power);
    }

    /**
     * The zone turns on if at least one orb is on, and off when it has no orbs. For example, orbs
     * off and on give true, and setPower(true) then switches both orbs on.
     */
    public void updatePowerStatus() {
        boolean newState = false;
        for (Orb orb : orbs) {
            if (orb.getPower()) newState = true;
        }
        setPower(newState);
    }

    /**
     * The copy gets the current list size as its index, so it lands at the end. Nothing happens if
     * an equal mood is already in the list. Afterwards every orb receives the refreshed mood list.
     */
    public void addMood(Mood mood) {
        List<Mood> moodList = this.getMoodList();
        if (!moodList.contains(mood)) {
            Mood newMood = new Mood(mood);
            newMood.setMoodIndex(moodList.size());
            basicControl.addMood(newMood);
            applyMoodsToOrbs();
        }
    }

    /**
     * Never removes the last remaining mood. If the removed mood was the selected one, selection
     * moves to the previous mood. For example, removing C from A, B, C with index 2 selects 1. If
     * the first mood was removed, selection becomes 1 only when more than one mood remains.
     * Removing A from A, B, C with index 0 leaves B, C with index 1, which is C.
     */
    public void removeMood(Mood mood) {
        List<Mood> moodList = this.getMoodList();
        if (moodList.size() <= 1) return;
        int foundIndex = moodList.indexOf(mood);
        if (foundIndex >= 0) {
            moodList.remove(mood);
            if (this.getMoodIndex() == foundIndex) {
                if (foundIndex <= 0) {
                    if (moodList.size() > 1) {
                        this.setMoodIndex(1);
                    }
                } else {
                    this.setMoodIndex(foundIndex - 1);
                }
            }

            // Renumbers the moods 0..n-1 so each mood's stored index matches its new position.
            updateMoodListIndexes(moodList);
            applyMoodsToOrbs();
        }
    }

    private void updateMoodListIndexes(List<Mood> moodList) {
        int index = 0;
        for (Mood mood : moodList) {
            mood.setMoodIndex(index++);
        }
    }

    public List<Mood> getMoodList() {
        return basicControl.getMoodList();
    }

    /**
     * Orders zones by ascending zoneId.
     */
    @Override
    public int compareTo(@NonNull Zone zone) {
        int otherId = zone.getZoneId();
        int thisId = this.getZoneId();
        if (thisId < otherId) return -1;
        if (thisId == otherId) return 0;
        return 1;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public House getHouse() {
        return this.house;
    }

    public Wheel getWheel() {
        return this.basicControl.getWheel(this);
    }

    /**
     * Acts only when the changed wheel is, by identity, the wheel BasicControl returns for this
     * zone.
     */
    private void setupZoneWheelListener() {
        final Zone zone = this;
        Action.addModelListener(ModelChange.ZONE_WHEEL_CHANGE, (change, value, origin) -> {
            if (change == ModelChange.ZONE_WHEEL_CHANGE) {
                Wheel wheel = (Wheel) value;
                if (wheel == zone.getWheel()) {
                    for (Orb orb : zone.orbs) {
                        orb.zoneWheelUpdate(wheel);
                    }
                }
            }
        });
    }

    /**
     * Falls back to the first mood when BasicControl reports none. An empty mood list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    public Mood getCurrentMood() {
        Mood mood = basicControl.getCurrentMood();
        if (mood == null) mood = this.getMoodList().get(0);
        return mood;
    }

    /**
     * Counts orbs and eclipses together and uses the singular only for exactly one, so 0 gives "0
     * products" and 3 gives "3 products".
     */
    public String infoText() {
        int count = orbs.size() + eclipses.size();
        if (count == 1) {
            return "1 product";
        } else return count + " products";
    }

    public void setIcon(IconZone icon) {
        this.icon = icon;
    }

    /**
     * Each orb's list is refilled with the zone's own Mood objects, not copies, before the zone's
     * index is applied.
     */
    public void applyMoodsToOrbs() {
        for (Orb orb : orbs) {
            orb.getMoodList().clear();
            orb.getMoodList().addAll(getMoodList());
            orb.setMoodIndex(getMoodIndex());
        }
    }

    /**
     * Copies the zone's power, moods and index onto the orb before adding it, so a joining orb
     * takes on the zone's state.
     */
    public void applyOn(Orb orb) {
        orb.setPower(getPower());
        List<Mood> orbMoods = orb.getMoodList();
        orbMoods.clear();
        orbMoods.addAll(getMoodList());
        orb.setMoodIndex(getMoodIndex());
        addOrb(orb);
    }

    public boolean hasOrbs() {
        return orbs.size() > 0;
    }

    @NonNull
    public BasicControl getBasicControl() {
        return basicControl;
    }

    public Zone previousZone() {
        return zoneOffset(-1);
    }

    public Zone nextZone() {
        return zoneOffset(1);
    }

    /**
     * Falls back to SingletonHouse and stores it when no house is set. The result is clamped to
     * the ends of the list, so previousZone on the first zone returns that same zone. If this zone
     * is not in the list, indexOf gives -1, and nextZone returns the first zone.
     */
    public Zone zoneOffset(int offset) {
        if (this.house == null) {
            this.house = SingletonHouse.getHouse();
        }
        List<Zone> zones = new LinkedList<>(this.house.getSortedZones());
        int zoneIndex = zones.indexOf(this);
        zoneIndex += offset;
        if (zoneIndex < 0) zoneIndex = 0;
        if (zoneIndex >= zones.size()) zoneIndex = zones.size() - 1;
        return zones.get(zoneIndex);
    }

    /**
     * True only when the zone has no orbs and no eclipses.
     */
    public boolean canBeDeleted() {
        return 0 >= orbs.size() + eclipses.size();
    }

    /**
     * Orbs that have no mood at this index are skipped.
     */
    public void pushMood(int index, Mood sourceMood) {
        for (Orb orb : orbs) {
            Mood orbMood = orb.getMood(index);
            if (orbMood != null) {
                orbMood.apply(sourceMood);
            }
        }
    }

    /**
     * When getMood returns null, the lookup falls back to get(index), which throws for an index
     * out of range. The updated zone mood is then applied to the orbs.
     */
    public Mood updateMood(int index, Mood sourceMood) {
        Mood zoneMood = this.basicControl.getMood(index);
        if (zoneMood == null) zoneMood = this.basicControl.getMoodList().get(index);
        zoneMood.apply(sourceMood);
        pushMood(index, zoneMood);
        return zoneMood;
    }

    public Mood getMood(int index) {
        return basicControl.getMood(index);
    }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while it is
     * being iterated, which would throw ConcurrentModificationException.
     */
    public void removeEclipseWithMac(String mac) {
        List<Eclipse> foundEclipses = new ArrayList<>();
        for (Eclipse eclipse : eclipses) {
            if (eclipse.getMac().equals(mac)) foundEclipses.add(eclipse);
        }
        for (Eclipse foundEclipse : foundEclipses) {
            removeEclipse(foundEclipse);
        }
    }

    /**
     * Gives -1 when the mood list is empty.
     */
    public int getLastMoodIndex() {
        return this.getMoodList().size() - 1;
    }

    public Mood getLastMood() {
        List<Mood> moodList = this.getMoodList();
        return moodList.get(moodList.size() - 1);
    }

    public void swapMood(Mood first, Mood second) {
        this.basicControl.swapMood(first, second);
    }
}
