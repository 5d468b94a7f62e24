/*
 * Holds the in-memory model of a home: zones by id and in sorted order, orbs and eclipses indexed
 * by MAC, a list of house moods, and a map from mood to wheel. addZone and orbsAddAll keep the
 * zone map, the sorted set, the orb set and the MAC index in step, and the removal methods undo
 * that work, moving a removed zone's orbs into the zoneless set. Lookups by GUID or by address
 * search zone orb lists first and zoneless orbs second. Removing a mood renumbers the rest so each
 * mood's index equals its list position, and resetting the moods persists through
 * StorageUtil.save.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import one.shade.app.model.storage.StorageUtil;

public class House implements Serializable {

    /**
     * Name a house shows until setHouseName replaces it.
     */
    private static final String defaultHouseName = "Zones";

    @NonNull
    private final Map<Integer, Zone> zones = new HashMap<>();
    /**
     * A TreeSet with no comparator, so it orders zones by Zone's natural ordering and requires
     * Zone to be comparable; getSelectedZone falls back to its first element.
     */
    private final SortedSet<Zone> sortedZones = new TreeSet<>();
    @NonNull
    private final Set<Orb> orbs = new HashSet<>();

    /**
     * Filled by addOrb for orbs that have no zone, and by removeZone with the orbs of the removed
     * zone.
     */
    @NonNull
    private final Set<Orb> zonelessOrbs = new HashSet<>();
    /**
     * Removal stores null under the MAC instead of deleting the key, so a get on a removed MAC
     * returns null, just as it does for an unknown MAC.
     */
    private final Map<String, Orb> macToOrb = new HashMap<>();
    private final Map<String, Eclipse> macToEclipse = new HashMap<>();
    private final Set<Eclipse> eclipses = new HashSet<>();

    private final Map<Mood, Wheel> moodWheelMap = new HashMap<>();

    /**
     * Starts with the fourteen defaults; each mood's index is kept equal to its position in this
     * list.
     */
    private final List<Mood> houseMoods = defaultHouseMoods();

    private String houseName = defaultHouseName;
    /**
     * Transient, so it is not serialized and reads back as 0 after deserialization.
     */
    private transient int currentMoodIndex = 0;

    /**
     * addZone points this at the newest zone; an id with no matching zone makes getSelectedZone
     * fall back to the first sorted zone.
     */
    private int selectedZoneId = 0;

    public House() {
    }

    /**
     * A zone whose id is already present is ignored entirely. Otherwise the zone is indexed, its
     * orbs are registered in the orb set and the MAC index (not in the zoneless set), the zone is
     * linked back to this house, and it becomes the selected zone.
     */
    public void addZone(@NonNull Zone newZone) {
        if (!zones.containsKey(newZone.getZoneId())) {
            zones.put(newZone.getZoneId(), newZone);
            sortedZones.add(newZone);
            orbsAddAll(newZone.getOrbs());
            newZone.setHouse(this);
            selectedZoneId = newZone.getZoneId();
        }
    }

    /**
     * If two orbs share a MAC, the later one overwrites the earlier in the MAC index.
     */
    public void orbsAddAll(List<Orb> allOrbs) {
        orbs.addAll(allOrbs);
        for (Orb orb : allOrbs) {
            macToOrb.put(orb.getMac(), orb);
        }
    }

    public int getCurrentMoodIndex() {
        return currentMoodIndex;
    }

    public void setCurrentMoodIndex(int index) {
        currentMoodIndex = index;
    }

    public void setSelectedZoneId(int zoneId) {
        selectedZoneId = zoneId;
    }

    /**
     * Scans the sorted zones for the selected id; if none matches, returns the lowest zone in sort
     * order, and returns null only when there are no zones.
     */
    public Zone getSelectedZone() {
        for (Zone zone : sortedZones) {
            if (zone.getZoneId() == selectedZoneId) {
                return zone;
            }
        }

        if (sortedZones.size() > 0) {
            return sortedZones.first();
        }
        return null;
    }

    @NonNull
    public Collection<Zone> getZones() {
        return zones.values();
    }

    public SortedSet<Zone> getSortedZones() {
        return sortedZones;
    }

    @NonNull
    public Set<Orb> getOrbs() {
        return orbs;
    }

    @NonNull
    public Set<Orb> getZonelessOrbs() {
        return zonelessOrbs;
    }

    public Zone getZone(int zoneId) {
        return zones.get(zoneId);
    }

    /**
     * Registers the orb in the set and the MAC index; an orb that already has a zone is not put
     * into any zone's orb list here.
     */
    public void addOrb(@NonNull Orb orb) {
        orbs.add(orb);
        macToOrb.put(orb.getMac(), orb);
        if (orb.getZone() == null) {
            zonelessOrbs.add(orb);
        }
    }

    /**
     * Only zone orb lists and the zoneless set are searched, not the orbs set, so an orb that is
     * in neither is not found.
     */
    @Nullable
    public Orb getOrbFromGUID(long guid) {
        for (Zone zone : zones.values()) {
            for (Orb orb : zone.getOrbs()) {
                if (orb.getGuid() == guid) {
                    return orb;
                }
            }
        }

        for (Orb orb : zonelessOrbs) {
            if (orb.getGuid() == guid) {
                return orb;
            }
        }

        return null;
    }

    /**
     * Orb.setAddress copies the address into the GUID, so for such orbs this lookup and
     * getOrbFromGUID find the same orb.
     */
    public Orb getOrbFromAddress(int decimalAddress) {
        for (Zone zone : zones.values()) {
            for (Orb orb : zone.getOrbs()) {
                if (orb.getAddress() == decimalAddress) {
                    return orb;
                }
            }
        }

        for (Orb orb : zonelessOrbs) {
            if (orb.getAddress() == decimalAddress) {
                return orb;
            }
        }

        return null;
    }

    public void turnPowerOff() {
        for (Zone zone : zones.values()) {
            zone.setPower(false);
        }
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    /**
     * The zone's orbs join the zoneless set and stay in the orb set and the MAC index;
     * setHouse(null) then detaches the zone.
     */
    public void removeZone(@NonNull Zone zone) {
        zonelessOrbs.addAll(zone.getOrbs());
        zones.remove(zone.getZoneId());
        sortedZones.remove(zone);
        zone.setHouse(null);
    }

    /**
     * An unknown or already removed MAC returns early. An orb that has a zone is taken out through
     * that zone; otherwise it is taken out of the zoneless set.
     */
    public void removeOrbWithMac(String mac) {
        Orb orb = macToOrb.get(mac);
        if (orb == null) {
            return;
        }

        if (orb.getZone() != null) {
            orb.getZone().removeOrb(orb);
        } else {
            zonelessOrbs.remove(orb);
        }

        orbs.remove(orb);
        macToOrb.put(mac, null);
    }

    public List<Mood> getHouseMoods() {
        return houseMoods;
    }

    /**
     * Builds new instances on each call, so a reset never shares objects with the moods it
     * replaces. The arguments are index, top warm, top cold, bottom warm, bottom cold, mid
     * intensity, mid red, mid green, mid blue and icon, and the indexes 0 to 13 match list
     * positions.
     */
    private List<Mood> defaultHouseMoods() {
        List<Mood> defaultHouseMoods = new ArrayList<>();
        defaultHouseMoods.add(new Mood(0, 0, 0, 32, 0, 0, 30, 0, 0, IconMood.NIGHT));
        defaultHouseMoods.add(new Mood(1, 0, 0, 300, 0, 0, 300, 50, 0, IconMood.COFFEE));
        defaultHouseMoods.add(new Mood(2, 500, 0, 1000, 0, 0, 250, 40, 0, IconMood.DINNER));
        defaultHouseMoods.add(new Mood(3, 300, 1000, 1500, 1000, 500, 0, 0, 100, IconMood.BOOK));
        defaultHouseMoods.add(new Mood(4, 4000, 4000, 800, 600, 0, 0, 0, 0, IconMood.COMPUTER));
        defaultHouseMoods.add(new Mood(5, 0, 4000, 0, 4000, 0, 0, 1000, 4000, IconMood.ENERGIZE));
        defaultHouseMoods.add(new Mood(6, 0, 0, 200, 0, 0, 150, 40, 0, IconMood.CANDLELIGHT));
        defaultHouseMoods.add(new Mood(7, 50, 0, 50, 0, 0, 2000, 100, 0, IconMood.PARTY));
        defaultHouseMoods.add(new Mood(8, 500, 1000, 2000, 2000, 2000, 0, 400, 500, IconMood.APPLE));
        defaultHouseMoods.add(new Mood(9, 75, 0, 1000, 0, 30, 200, 30, 25, IconMood.BEDTIME));
        defaultHouseMoods.add(new Mood(10, 600, 600, 1500, 1500, 1000, 200, 70, 150, IconMood.CLOTHES));
        defaultHouseMoods.add(new Mood(11, 200, 50, 2400, 600, 10, 40, 30, 0, IconMood.KITCHEN));
        defaultHouseMoods.add(new Mood(12, 400, 50, 160, 200, 100, 200, 100, 0, IconMood.PLAY));
        defaultHouseMoods.add(new Mood(13, 0, 0, 0, 0, 0, 0, 0, 0, IconMood.OFF));
        return defaultHouseMoods;
    }

    /**
     * Clears and refills the same list object, so callers that hold the list from getHouseMoods
     * see the new moods; the change is then saved.
     */
    public void resetToDefaultHouseMoods() {
        houseMoods.clear();
        houseMoods.addAll(defaultHouseMoods());
        StorageUtil.save();
    }

    public void addEclipse(Eclipse eclipse) {
        macToEclipse.put(eclipse.getMac(), eclipse);
        eclipses.add(eclipse);
    }

    /**
     * Zones are asked to drop the MAC even when the house has no eclipse under it.
     */
    public void removeEclipseWithMac(String mac) {
        Eclipse eclipse = macToEclipse.get(mac);
        if (eclipse != null) {
            eclipses.remove(eclipse);
            macToEclipse.put(mac, null);
        }

        for (Zone zone : zones.values()) {
            zone.removeEclipseWithMac(mac);
        }
    }

    /**
     * The last remaining mood is never removed. Afterwards indexes are renumbered: removing the
     * mood at index 2 of 14 leaves 13 moods, and the former indexes 3 to 13 become 2 to 12.
     */
    public void houseMoodRemove(Mood moodToRemove) {
        if (houseMoods.size() > 1) {
            houseMoods.remove(moodToRemove);
            updateMoodListIndexes(houseMoods);
        }
    }

    private void updateMoodListIndexes(List<Mood> houseMoods) {
        int index = 0;
        for (Mood mood : houseMoods) {
            mood.setMoodIndex(index);
            index++;
        }
    }

    /**
     * Builds on the fresh list returned by getKnownOrbMacs, so adding the eclipse MACs to it does
     * not change any house state.
     */
    public Collection<String> getKnownDeviceMacs() {
        Collection<String> macs = getKnownOrbMacs();
        macs.addAll(getKnownEclipseMacs());
        return macs;
    }

    /**
     * Only orbs inside zones are listed; orbs in the zoneless set are left out.
     */
    public Collection<String> getKnownOrbMacs() {
        Collection<String> macs = new ArrayList<>();

        for (Zone zone : zones.values()) {
            for (Orb orb : zone.getOrbs()) {
                macs.add(orb.getMac());
            }
        }

        return macs;
    }

    public Collection<String> getKnownEclipseMacs() {
        Collection<String> macs = new ArrayList<>();

        for (Eclipse eclipse : eclipses) {
            macs.add(eclipse.getMac());
        }

        return macs;
    }

    /**
     * Returns null both for an unmapped mood and for one mapped to null; hasMoodKey tells these
     * apart.
     */
    public Wheel moodToWheel(Mood mood) {
        return moodWheelMap.get(mood);
    }

    public void putMoodToWheel(Mood mood, Wheel wheel) {
        moodWheelMap.put(mood, wheel);
    }

    public Set<Eclipse> getEclipses() {
        return eclipses;
    }

    /**
     * Returns the live map; changing it directly leaves sortedZones and the orb indexes out of
     * step.
     */
    public Map<Integer, Zone> getInternalZoneMap() {
        return zones;
    }

    public boolean hasMoodKey(Mood mood) {
        return moodWheelMap.containsKey(mood);
    }

    public Orb getOrbFromMac(String mac) {
        for (Orb orb : orbs) {
            if (orb.getMac().equals(mac)) {
                return orb;
            }
        }

        return null;
    }

    public Eclipse getEclipseFromMac(String mac) {
        for (Eclipse eclipse : eclipses) {
            if (eclipse.getMac().equals(mac)) {
                return eclipse;
            }
        }

        return null;
    }

    /**
     * Tries both removals because the MAC may belong to an eclipse or to an orb.
     */
    public void removeDeviceWithMac(String mac) {
        removeEclipseWithMac(mac);
        removeOrbWithMac(mac);
    }

    /**
     * Meant to follow appending a mood, making the last mood current; on an empty list the index
     * becomes -1.
     */
    public void houseMoodAdded() {
        currentMoodIndex = houseMoods.size() - 1;
    }

}
