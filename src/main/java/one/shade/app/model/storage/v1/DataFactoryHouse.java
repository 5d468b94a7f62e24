/*
 * Converts a House model into a serializable HouseData graph and rebuilds a House from one,
 * keeping the working state of either direction in static fields. Saving resets the create maps,
 * copies moods, eclipses, orbs, zoneless orbs and zones in that order, then builds mac lookup
 * maps; the create maps let zone and zoneless lists reuse the OrbData and EclipseData already made
 * for an object. Loading checks the version, replays the same order and caches each restored Mood,
 * Eclipse, Orb and Wheel by its data object, so shared data yields shared model objects. One
 * conversion must finish before another starts, since both overwrite the static fields.
 */
package one.shade.app.model.storage.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import one.shade.app.model.core.BasicControl;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.EclipseAssociation;
import one.shade.app.model.core.House;
import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.IconOrb;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.OrbControl;
import one.shade.app.model.core.Wheel;
import one.shade.app.model.core.Zone;

/**
 * The :class:`DataFactoryHouse` class is responsible
 * for creating and loading the :class:`HouseData` object.
 *
 * .. seealso::
 * :class:`HouseData`
 */
public abstract class DataFactoryHouse {

    /**
     * The current House Data Version.  This shall
     * only be modified if significant changes to
     * the "House" model is made that invalidates
     * the previous House Data version.
     */
    private static final int HOUSE_DATA_VERSION = 0;

    /*
     * Internal application state is restructured
     * from the Data House items and the current
     * House.
     */

    /* Creating a Data class */
    private static House workingHouse;
    /**
     * Target of the save in progress; addMoodWheel writes wheels into its moodWheelMap, and on
     * load fillInMoodList reads that map through this field rather than through a parameter.
     */
    private static HouseData workingHouseData;
    /**
     * Save-side identity tables: each model object maps to the data object made for it, so a
     * second encounter, such as an orb in both the house set and a zone list, reuses the same data
     * object.
     */
    private static Map<Eclipse, EclipseData> createEclipseMap;
    private static Map<Orb, OrbData> createOrbMap;
    private static Map<Zone, ZoneData> createZoneMap;
    private static Map<Mood, MoodData> createMoodMap;
    private static Map<Wheel, WheelData> createWheelMap;

    /* Retrieving a House object */
    private static Map<EclipseData, Eclipse> retrieveEclipseMap;
    /**
     * Load-side caches keyed by data object; a data object reached from several places, such as an
     * OrbData in the house set and in a zone list, becomes a single model object.
     */
    private static Map<OrbData, Orb> retrieveOrbMap;
    private static Map<ZoneData, Zone> retrieveZoneMap;
    private static Map<MoodData, Mood> retrieveMoodMap;
    private static Map<WheelData, Wheel> retrieveWheelMap;


    /**
     * Runs the save in its required order: initHouseCreation must come first, because applyHouse
     * and its helpers read workingHouse, workingHouseData and the create maps instead of their own
     * arguments.
     */
    public static HouseData createHouseData(final House house) {
        HouseData housedata = new HouseData();
        initHouseCreation(housedata, house);
        applyHouse(housedata, house);
        return housedata;
    }

    /**
     * Initiate the components used to generate the
     * internal application state of House Data from
     * the current House.
     *
     * :param :class:`HouseData` workingHouseData: "housedata"
     * being generated.
     * :param :class:`House` workingHouse: "house" which is
     * being stored.
     */
    private static void initHouseCreation(HouseData workingHouseData,
                                          House workingHouse) {
        // Kept so applyControlMoodList can look up house mood wheels for orb and zone controls,
        // whose own arguments do not carry the house.
        DataFactoryHouse.workingHouse = workingHouse;
        DataFactoryHouse.workingHouseData = workingHouseData;
        // Fresh maps on every save, so data objects from an earlier save are never reused in this
        // one.
        createEclipseMap = new HashMap<Eclipse, EclipseData>();
        createOrbMap = new HashMap<Orb, OrbData>();
        createZoneMap = new HashMap<Zone, ZoneData>();
        createMoodMap = new HashMap<Mood, MoodData>();
        createWheelMap = new HashMap<Wheel, WheelData>();
    }

    /**
     * Fill up the :class:`HouseData` object with
     * Data necessary to save and load House
     * Configurations.
     *
     * :param :class:`HouseData` housedata:
     * Destination of House data which represents
     * the current House
     * :param :class:`House` house: The current
     * :class:`House` used to initiate the
     * :class:`HouseData` object.
     */
    private static void applyHouse(HouseData housedata, House house) {
        /* Push the Data necessary to save later. */
        houseDataInit(housedata);
        housedata.houseName = house.getHouseName();
        // Zones must come after orbs and eclipses: applyHouseZonelessOrbs, applyZoneOrbs and
        // applyZoneEclipses look objects up in maps that the earlier steps fill.
        applyHouseMoods(housedata, house);
        applyHouseEclipses(housedata, house);
        applyHouseOrbs(housedata, house.getOrbs());
        applyHouseZonelessOrbs(housedata, house.getZonelessOrbs());
        applyHouseZones(housedata, house.getZones());
        // Must run after every set is filled, because it indexes housedata.orbs, zonelessOrbs and
        // eclipses by mac.
        applyHousePostProcess(housedata);
    }

    /**
     * Reset the version and all collections of the house data.
     * :param :class:`HouseData` housedata:
     * Destination of House data which represents
     * the current House
     */
    private static void houseDataInit(HouseData housedata) {
        // retrieveHouse compares this against HOUSE_DATA_VERSION and returns null for any other
        // value.
        housedata.version = HOUSE_DATA_VERSION;
        housedata.eclipses = new HashSet<EclipseData>();
        housedata.houseMoods = new ArrayList<MoodData>();
        housedata.macToOrb = new HashMap<String, OrbData>();
        housedata.macToEclipse = new HashMap<String, EclipseData>();
        housedata.moodWheelMap = new HashMap<MoodData, WheelData>();
        housedata.orbs = new HashSet<OrbData>();
        // Zones are keyed by zone id; two zones sharing an id would leave only the last one
        // stored.
        housedata.zones = new HashMap<Integer, ZoneData>();
        housedata.zonelessOrbs = new HashSet<OrbData>();
    }

    /**
     * Store each mood of the houseMood list.  If the
     * mood has an associated wheel, store as well.
     */
    private static void applyHouseMoods(HouseData housedata, House house) {
        // Each house mood gets its own MoodData; a mood with a wheel also gets a moodWheelMap
        // entry keyed by that MoodData, which fillInHouseMoods uses to restore the pairing.
        for (Mood mood : house.getHouseMoods()) {
            MoodData moodData = createMoodData(mood);
            housedata.houseMoods.add(moodData);

            /*
             * If the house has a wheel for the mood
             * currently being created, then store it as well
             */
            Wheel wheel = house.moodToWheel(mood);
            if (wheel != null) {
                addHouseMoodWheel(housedata, moodData, wheel);
            }
        }
    }

    /**
     * Store the wheel of a house mood and map it
     * to the mood in the house data.
     */
    private static void addHouseMoodWheel(HouseData housedata,
                                          MoodData moodData,
                                          Wheel wheel) {
        WheelData wheelData = new WheelData();

        /* Basic wheel data */
        applyBasicWheelData(wheelData, wheel);

        /* Unique wheel data */
        wheelData.mood = moodData;
        // Both links point at the same MoodData that is used as the map key below, which is the
        // instance the loader looks up.
        wheelData.houseMood = moodData;
        housedata.moodWheelMap.put(moodData, wheelData);
    }

    /**
     * Apply the :class:Wheel attributes to the
     * currently being generated
     * :class:`WheelData` object.
     *
     * :param :class:`WheelData` wheelD: The data
     * transfer object for the :class:`WheelData`
     * :param :class:`Wheel` wheel: The current
     * :class:`Wheel` Object being stored.
     */
    private static void applyBasicWheelData(WheelData wheelD, Wheel wheel) {
        // Enums are stored as ordinals; fillInWheelSelectedWheel and ordinalToIconMood turn them
        // back by array position.
        wheelD.selectedWheel = wheel.getSelectedWheel().ordinal();
        wheelD.currentIconMood = wheel.getCurrentIconMood().ordinal();
        wheelD.moodIndex = wheel.getMoodIndex();

        // Top and bottom take the two-value warm/cold form and the middle the four-value color
        // form, matching the Wheel getters used below.
        wheelD.topWheel = new WarmColdWheelData();
        wheelD.bottomWheel = new WarmColdWheelData();
        wheelD.midWheel = new ColorWheelData();

        applyColorWheelData(wheelD.midWheel, wheel.getMidWheel());
        applyWarmColdWheelData(wheelD.topWheel, wheel.getTopWheel());
        applyWarmColdWheelData(wheelD.bottomWheel, wheel.getBottomWheel());
    }

    /**
     * Store the color wheel specific information.
     */
    private static void applyColorWheelData(ColorWheelData colorWheelD,
                                            Wheel.ColorWheel colorWheel) {
        colorWheelD.angle = colorWheel.getAngle();
        colorWheelD.intensity = colorWheel.getIntensity();
        colorWheelD.warm = colorWheel.getWarm();
        colorWheelD.warmRatio = colorWheel.getWarmRatio();
    }

    /**
     * Store the warm cold wheel specific information.
     */
    private static void applyWarmColdWheelData(WarmColdWheelData warmColdWheelD,
                                               Wheel.WarmColdWheel warmColdWheel) {
        warmColdWheelD.angle = warmColdWheel.getAngle();
        warmColdWheelD.intensity = warmColdWheel.getIntensity();
    }

    /**
     * Builds a new MoodData on every call with no cache lookup; the icon is stored as its ordinal
     * and the name as the internal name plus its custom flag.
     */
    private static MoodData createMoodData(Mood mood) {
        MoodData moodData = new MoodData();
        moodData.moodIndex = mood.getMoodIndex();
        moodData.topWarm = mood.getTopWarm();
        moodData.topCold = mood.getTopCold();
        moodData.bottomWarm = mood.getBottomWarm();
        moodData.bottomCold = mood.getBottomCold();
        moodData.midIntensity = mood.getMidIntensity();
        moodData.midRed = mood.getMidRed();
        moodData.midGreen = mood.getMidGreen();
        moodData.midBlue = mood.getMidBlue();
        moodData.icon = mood.getIcon().ordinal();
        moodData.name = mood.getInternalName();
        moodData.customName = mood.isCustomName();
        return moodData;
    }

    private static void applyHouseEclipses(HouseData housedata, House house) {
        for (Eclipse eclipse : house.getEclipses()) {
            // createEclipseData also registers the eclipse in createEclipseMap, which
            // applyZoneEclipses relies on later.
            EclipseData eclipseData = createEclipseData(eclipse);
            housedata.eclipses.add(eclipseData);
        }
    }

    private static EclipseData createEclipseData(Eclipse eclipse) {
        EclipseData eclipseData = new EclipseData();
        eclipseData.address = eclipse.getAddress();
        eclipseData.mac = eclipse.getMac();
        eclipseData.name = eclipse.getInternalName();
        eclipseData.isNameSet = eclipse.isNameSet();
        // Registration lets applyZoneEclipses find this EclipseData instead of making a second one
        // for the same Eclipse.
        createEclipseMap.put(eclipse, eclipseData);
        return eclipseData;
    }

    private static void applyHouseOrbs(HouseData housedata, Set<Orb> orbs) {
        // Runs before the zoneless and zone steps, so those find these OrbData objects in
        // createOrbMap.
        for (Orb orb : orbs) {
            OrbData orbData = createOrbData(orb);
            housedata.orbs.add(orbData);
        }
    }

    private static void applyHouseZonelessOrbs(HouseData housedata, Set<Orb> orbs) {
        for (Orb orb : orbs) {
            // The house orb set holds every orb, so its OrbData is reused, as applyZoneOrbs does.
            OrbData orbData = createOrbMap.get(orb);
            // Fallback for a zoneless orb missing from the house orb set; createOrbData also
            // registers it, so a later zone reuses it.
            if (orbData == null) {
                orbData = createOrbData(orb);
            }
            housedata.zonelessOrbs.add(orbData);
        }
    }

    private static OrbData createOrbData(Orb orb) {
        OrbData orbData = new OrbData();
        // The save name is kept together with isNameSet; on load fetchOrb restores the name only
        // when the flag is set and the name is non-null.
        orbData.name = orb.getSaveName();
        orbData.isNameSet = orb.isNameSet();
        orbData.icon = orb.getIcon().ordinal();
        orbData.mac = orb.getMac();
        orbData.address = orb.getAddress();
        // Created before applyOrbControl, which writes into orbData.orbControl rather than
        // returning a new object.
        orbData.orbControl = new OrbControlData();
        applyOrbControl(orbData, orb.getOrbControl());
        applyOrbEclipseAssociations(orbData, orb.getAssociations());
        createOrbMap.put(orb, orbData);
        return orbData;
    }

    private static void applyOrbEclipseAssociations(OrbData orbData,
                                                    Set<EclipseAssociation> eclipseAssociations) {
        // Eclipse associations are not stored in the house data.
    }


    private static void applyOrbControl(OrbData orbData, OrbControl orbControl) {
        // isPendant is the only orb-specific field; the rest is the shared BasicControl copy that
        // zones use too.
        orbData.orbControl.isPendant = orbControl.isPendant();
        applyBasicControl(orbData.orbControl, orbControl);
    }

    private static void applyBasicControl(BasicControlData basicControlData, BasicControl basicControl) {
        basicControlData.power = basicControl.isPower();
        // The internal index is stored as is and restored through setInternalMoodIndex on load.
        basicControlData.moodIndex = basicControl.getInternalMoodIndex();
        basicControlData.hasMoodSelected = basicControl.isHasMoodSelected();
        applyControlMoodList(basicControlData, basicControl);
    }

    private static void applyControlMoodList(BasicControlData basicControlData, BasicControl basicControl) {
        List<Mood> basicControlMoodList = basicControl.getMoodList();
        basicControlData.moodList = new ArrayList<MoodData>();
        for (Mood mood : basicControlMoodList) {
            MoodData moodData = createMoodData(mood);
            basicControlData.moodList.add(moodData);
            // Identity comparison: only the exact Mood object that is the control's current mood
            // is marked, and its MoodData becomes currentMood, which the loader finds again with
            // equals.
            if (basicControl.getCurrentMood() == mood) {
                basicControlData.currentMood = moodData;

                /* Link the internal wheel with the mood */
                Wheel internalWheel = basicControl.getInternalWheel();
                // The control's own wheel takes priority for the current mood and the house wheel
                // for that mood is the fallback; with neither, basicControlData.wheel stays null.
                if (internalWheel == null) {
                    internalWheel = workingHouse.moodToWheel(mood);
                }
                if (internalWheel != null) {
                    basicControlData.wheel = addMoodWheel(moodData, internalWheel);
                }


            } else {
                // Other moods only record the house wheel; their WheelData goes into moodWheelMap
                // but not into the control's wheel field.
                Wheel wheel = workingHouse.moodToWheel(mood);
                if (wheel != null) {
                    addMoodWheel(moodData, wheel);
                }
            }
        }
    }

    /**
     * Same copy as addHouseMoodWheel but written to workingHouseData, since the control helpers
     * are not passed the HouseData; it returns the WheelData so the current mood's wheel can be
     * kept on the control.
     */
    private static WheelData addMoodWheel(MoodData moodData, Wheel wheel) {
        WheelData wheelData = new WheelData();

        /* Basic wheel data */
        applyBasicWheelData(wheelData, wheel);

        /* Unique wheel data */
        wheelData.mood = moodData;
        wheelData.houseMood = moodData;
        workingHouseData.moodWheelMap.put(moodData, wheelData);
        return wheelData;
    }

    private static void applyHouseZones(HouseData housedata, Collection<Zone> zones) {
        for (Zone zone : zones) {
            // Create ZoneData
            ZoneData zoneData = new ZoneData();
            applyZoneData(zoneData, zone);
            // Store it under its zone id
            housedata.zones.put(zone.getZoneId(), zoneData);
        }

    }

    private static void applyZoneData(ZoneData zoneData, Zone zone) {
        zoneData.zoneId = zone.getZoneId();
        zoneData.name = zone.getName();
        zoneData.icon = zone.getIcon().ordinal();
        // Created first because applyBasicControl fills an existing object.
        zoneData.basicControl = new BasicControlData();
        applyBasicControl(zoneData.basicControl, zone.getBasicControl());
        applyZoneOrbs(zoneData, zone.getOrbs());
        applyZoneEclipses(zoneData, zone.getEclipses());
    }

    /**
     * Keeps the zone's list order and any repeats, and reuses the OrbData already made for an orb,
     * so the zone list and the house set share one object.
     */
    private static void applyZoneOrbs(ZoneData zoneData, List<Orb> orbs) {
        zoneData.orbs = new ArrayList<OrbData>();
        for (Orb orb : orbs) {
            OrbData orbData = createOrbMap.get(orb);
            if (orbData == null) {
                // orb data not created yet
                orbData = createOrbData(orb);
            }
            zoneData.orbs.add(orbData);
        }
    }

    private static void applyZoneEclipses(ZoneData zoneData, List<Eclipse> eclipses) {
        zoneData.eclipses = new ArrayList<EclipseData>();
        for (Eclipse eclipse : eclipses) {
            // Same reuse as for orbs, through the map filled by applyHouseEclipses.
            EclipseData eclipseData = createEclipseMap.get(eclipse);
            if (eclipseData == null) {
                // eclipse data not created yet
                eclipseData = createEclipseData(eclipse);
            }
            zoneData.eclipses.add(eclipseData);
        }
    }

    // POST PROCESSING

    private static void applyHousePostProcess(HouseData housedata) {
        // OrbData Mac to OrbData
        for (OrbData orbData : housedata.orbs) {
            // Keyed by mac: if two orbs share a mac, the one put later replaces the earlier, and
            // the HashSet's iteration order decides which is later.
            updateMac(housedata, orbData);
        }
        // Zoneless OrbData are normally the same objects as in orbs, so this usually re-puts the
        // same entries; it adds new ones only for orbs created in the zoneless fallback.
        for (OrbData orbData : housedata.zonelessOrbs) {
            updateMac(housedata, orbData);
        }
        for (EclipseData eclipseData : housedata.eclipses) {
            updateMac(housedata, eclipseData);
        }
    }

    private static void updateMac(HouseData housedata, OrbData orbData) {
        housedata.macToOrb.put(orbData.mac, orbData);
    }

    private static void updateMac(HouseData housedata, EclipseData eclipseData) {
        housedata.macToEclipse.put(eclipseData.mac, eclipseData);
    }

    /**
     * Retrieve the correct version of House object
     * from the stored House Data.
     *
     * :param :class:`HouseData` housedata: The
     * stored data used to generate a house.
     */
    public static House retrieveHouse(HouseData housedata) {
        // Only HOUSE_DATA_VERSION is accepted; with its current value of 0, data with version 1
        // gives null, and callers must handle that.
        if (housedata.version == HOUSE_DATA_VERSION) {
            return retrieveHouseCurrentVersion(housedata);
        }
        // no other conversions possible at the moment
        return null;

    }

    /**
     * Retrieve the current version of house data.
     * This is the main creator method for houses.
     */
    public static House retrieveHouseCurrentVersion(HouseData housedata) {
        House house = new House();
        // Must run before filling, because the fill-in helpers read the static working fields and
        // retrieve caches instead of parameters.
        initHouseRetrieval(house,housedata);
        fillInHouseData(house, housedata);
        return house;
    }

    /**
     * initHouseRetrieval: Initialise the maps and
     * the working state used while restoring the House.
     *
     * :param :class:`House` workingHouse: House
     * being filled in from the stored House Data.
     *
     * :param :class:`HouseData` workingHouseData: House
     * Data being restored into the :class:`House` Model.
     */
    private static void initHouseRetrieval(House workingHouse, HouseData workingHouseData) {
        // Needed because fillInMoodList reaches moodWheelMap and putMoodToWheel through these
        // fields rather than through parameters.
        DataFactoryHouse.workingHouse = workingHouse;
        DataFactoryHouse.workingHouseData = workingHouseData;
        // New caches on every load, so model objects from a previous load are never returned.
        retrieveEclipseMap = new HashMap<EclipseData, Eclipse>();
        retrieveOrbMap = new HashMap<OrbData, Orb>();
        retrieveZoneMap = new HashMap<ZoneData, Zone>();
        retrieveMoodMap = new HashMap<MoodData, Mood>();
        retrieveWheelMap = new HashMap<WheelData, Wheel>();
    }

    private static void fillInHouseData(House house, HouseData housedata) {
        house.setHouseName(housedata.houseName);
        // Order matters: house moods first, so their wheels are cached with the mood as owner;
        // eclipses and orbs before zones, so zone lists get the same objects from the caches;
        // post-processing last.
        fillInHouseMoods(house, housedata);
        fillInHouseEclipses(house, housedata);
        fillInHouseOrbs(house, housedata.orbs);
        fillInHouseZonelessOrbs(house, housedata.zonelessOrbs);
        fillInHouseZones(house, housedata.zones);
        fillInHousePostProcess(house, housedata);
    }

    private static void fillInHouseMoods(House house, HouseData housedata) {
        List<Mood> houseMoods = house.getHouseMoods();
        // Cleared so the list holds exactly the stored moods, in stored order, whatever the new
        // House started with.
        houseMoods.clear();
        for (MoodData moodData : housedata.houseMoods) {
            Mood mood = fetchMood(moodData);
            houseMoods.add(mood);

            // restore the wheel mapped to this mood, if any
            if (housedata.moodWheelMap.containsKey(moodData)) {
                // Take the moodData key and unmarshall it to the Wheel value
                Wheel wheel = fetchWheel(housedata.moodWheelMap.get(moodData), mood);
                // This runs before any orb or zone mood list, so a wheel that is also linked from
                // a control is first created here with the mood as its owner.
                house.putMoodToWheel(mood, wheel);
            }
        }
    }

    private static Mood fetchMood(MoodData moodData) {
        // The cache check means a MoodData reached from several lists restores to one Mood object.
        if (retrieveMoodMap.containsKey(moodData)) {
            return retrieveMoodMap.get(moodData);
        }
        Mood mood = new Mood(moodData.moodIndex);
        mood.setTopWarm(moodData.topWarm);
        mood.setTopCold(moodData.topCold);
        mood.setBottomWarm(moodData.bottomWarm);
        mood.setBottomCold(moodData.bottomCold);
        mood.setMidIntensity(moodData.midIntensity);
        mood.setMidRed(moodData.midRed);
        mood.setMidGreen(moodData.midGreen);
        mood.setMidBlue(moodData.midBlue);

        // Name and custom flag are set together, mirroring getInternalName and isCustomName on
        // save.
        mood.setInternalName(moodData.name, moodData.customName);
        fillInMoodIcon(mood, moodData.icon);

        retrieveMoodMap.put(moodData, mood);
        return mood;
    }

    private static void fillInMoodIcon(final Mood currentMood, int moodIcon) {
        currentMood.setIcon(ordinalToIconMood(moodIcon));
    }

    /**
     * Maps a stored ordinal back by position: 3 gives COFFEE, 15 gives BEDTIME, and anything below
     * 0 or above 15 gives DEFAULT instead of failing. The round trip holds only while this array
     * keeps IconMood's declaration order.
     */
    private static IconMood ordinalToIconMood(int iconIndex) {
        IconMood[] values = new IconMood[]{
                IconMood.DEFAULT,
                IconMood.OFF,
                IconMood.BOOK,
                IconMood.COFFEE,
                IconMood.DINNER,
                IconMood.ENERGIZE,
                IconMood.CANDLELIGHT,
                IconMood.NIGHT,
                IconMood.PARTY,
                IconMood.COMPUTER,
                IconMood.KITCHEN,
                IconMood.CLOTHES,
                IconMood.PLAY,
                IconMood.SUN,
                IconMood.APPLE,
                IconMood.BEDTIME,
        };

        if ((iconIndex >= 0) && (iconIndex < values.length)) {
            return values[iconIndex];
        }
        return  IconMood.DEFAULT;
    }

    private static void fillInHouseEclipses(House house, HouseData housedata) {
        for (EclipseData eclipseData : housedata.eclipses) {
            // addEclipse receives the cached Eclipse, so zones restored later share these objects.
            house.addEclipse(fetchEclipse(eclipseData));
        }
    }

    private static Eclipse fetchEclipse(EclipseData eclipseData) {
        if (retrieveEclipseMap.containsKey(eclipseData)) {
            return retrieveEclipseMap.get(eclipseData);
        }
        Eclipse eclipse = new Eclipse();
        eclipse.setAddress(eclipseData.address);
        eclipse.setMac(eclipseData.mac);
        eclipse.setName(eclipseData.name);
        eclipse.setNameSet(eclipseData.isNameSet);
        retrieveEclipseMap.put(eclipseData, eclipse);
        return eclipse;
    }

    private static void fillInHouseOrbs(House house, Set<OrbData> orbs) {
        for (OrbData orbData : orbs) {
            house.addOrb(fetchOrb(orbData));
        }
    }

    private static void fillInHouseZonelessOrbs(House house, Set<OrbData> orbs) {
        // Restored with the same addOrb call as the house orbs; the zoneless set is corrected
        // afterwards in houseZonelessOrbUpdate.
        fillInHouseOrbs(house, orbs);
    }

    private static Orb fetchOrb(OrbData orbData) {
        if (retrieveOrbMap.containsKey(orbData)) {
            return retrieveOrbMap.get(orbData);
        }
        Orb orb = new Orb();
        // The name is applied only when the flag is set and the value is non-null; otherwise the
        // new Orb keeps whatever name it starts with.
        if (orbData.isNameSet) {
            if (orbData.name != null) {
                orb.setName(orbData.name);
            }
        }
        orb.setMac(orbData.mac);
        orb.setAddress(orbData.address);
        fillInOrbIcon(orb, orbData.icon);
        fillInOrbControl(orb, orbData.orbControl);
        retrieveOrbMap.put(orbData, orb);
        return orb;
    }

    private static void fillInOrbIcon(Orb orb, int icon) {
        IconOrb[] values = {
                IconOrb.NORMAL,
                IconOrb.UPSIDE_DOWN
        };
        // Index 0 gives NORMAL and 1 gives UPSIDE_DOWN; any other stored value throws
        // ArrayIndexOutOfBoundsException, unlike the mood icon lookup, which falls back to
        // DEFAULT.
        orb.setIcon(values[icon]);
    }

    private static void fillInOrbControl(Orb orb, OrbControlData orbControlData) {
        // Writes into the Orb's existing control object instead of replacing it.
        OrbControl orbControl = orb.getOrbControl();
        orbControl.setPendant(orbControlData.isPendant);
        fillInBasicControl(orbControl, orbControlData);
        fillInMoodList(orb, orbControlData);
    }

    private static void fillInBasicControl(BasicControl basicControl,
                                           BasicControlData basicData) {
        basicControl.setPower(basicData.power);
        // Only the scalar fields are set here; the mood list and current mood are restored by
        // fillInMoodList.
        basicControl.setInternalMoodIndex(basicData.moodIndex);
        basicControl.setHasMoodSelected(basicData.hasMoodSelected);
    }

    private static void fillInMoodList(Orb orb, BasicControlData basicControlData) {
        BasicControl basicControl = orb.getOrbControl();
        List<Mood> moodList = basicControl.getMoodList();
        // Cleared first so the control ends with exactly the stored moods, in stored order.
        moodList.clear();
        for (MoodData moodData : basicControlData.moodList) {
            Mood mood = fetchMood(moodData);
            moodList.add(mood);
            // equals on MoodData picks out the stored current mood; if none matches,
            // setCurrentMood is never called.
            if (moodData.equals(basicControlData.currentMood)) {
                basicControl.setCurrentMood(mood);
            }
            // Wheels come from the shared moodWheelMap; fetchWheel returns the cached Wheel if
            // this WheelData was restored before, so the orb becomes the owner only when it is the
            // first to reach it.
            if (workingHouseData.moodWheelMap.containsKey(moodData)) {
                WheelData wheelData = workingHouseData.moodWheelMap.get(moodData);
                Wheel wheel = fetchWheel(wheelData, orb);
                workingHouse.putMoodToWheel(mood, wheel);
            }
        }
    }

    /**
     * Zone counterpart of the orb version; the only difference is that a newly created Wheel is
     * owned by the zone.
     */
    private static void fillInMoodList(Zone zone, BasicControlData basicControlData) {
        BasicControl basicControl = zone.getBasicControl();
        List<Mood> moodList = basicControl.getMoodList();
        moodList.clear();
        for (MoodData moodData : basicControlData.moodList) {
            Mood mood = fetchMood(moodData);
            moodList.add(mood);
            if (moodData.equals(basicControlData.currentMood)) {
                basicControl.setCurrentMood(mood);
            }
            if (workingHouseData.moodWheelMap.containsKey(moodData)) {
                WheelData wheelData = workingHouseData.moodWheelMap.get(moodData);
                Wheel wheel = fetchWheel(wheelData, zone);
                workingHouse.putMoodToWheel(mood, wheel);
            }
        }
    }


    private static void fillInHouseZones(House house, Map<Integer, ZoneData> zoneMap) {
        /* Restore each stored zone and register it in the
         * house zone map and the sorted zone set.
         */
        Map<Integer, Zone> houseZoneMap = house.getInternalZoneMap();
        SortedSet<Zone> houseZones = house.getSortedZones();
        // Each stored zone becomes a new Zone with no cache lookup and is placed in both the id
        // map and the sorted set.
        for (Integer zoneId : zoneMap.keySet()) {
            // Fetch the data into its model and push it into house
            Zone zone = fetchZone(zoneMap.get(zoneId));
            houseZoneMap.put(zoneId, zone);
            houseZones.add(zone);
            // As House.addZone does, so orbs added to this zone later are known to the house.
            zone.setHouse(house);
        }
    }

    private static Zone fetchZone(ZoneData zoneData) {
        // Restores id, name, icon and control scalars, then moods, orbs and eclipses; the orbs and
        // eclipses come from the caches filled by the house steps.
        Zone zone = new Zone(zoneData.zoneId);
        zone.setName(zoneData.name);
        fillInZoneIcon(zone, zoneData.icon);
        fillInBasicControl(zone.getBasicControl(), zoneData.basicControl);
        fillInMoodList(zone, zoneData.basicControl);
        fillInZoneOrbs(zone, zoneData.orbs);
        fillInZoneEclipses(zone, zoneData.eclipses);
        return zone;
    }

    private static void fillInZoneIcon(Zone zone, int icon) {
        IconZone[] values = {
                IconZone.LIVING_ROOM,
                IconZone.BEDROOM,
                IconZone.KITCHEN,
                IconZone.OFFICE,
                IconZone.BASEMENT,
                IconZone.HOBBY_ROOM,
                IconZone.GUEST_ROOM,
                IconZone.DINING_ROOM,
                IconZone.CORRIDOR,
                IconZone.NURSERY,
                IconZone.CLOSET,
                IconZone.LAUNDRY_ROOM
        };
        // Index 0 is LIVING_ROOM up to 11 for LAUNDRY_ROOM; a stored value outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException.
        zone.setIcon(values[icon]);
    }

    private static void fillInZoneOrbs(Zone zone, List<OrbData> orbDataList) {
        zone.getOrbs();
        for (OrbData orbData : orbDataList) {
            // fetchOrb returns the Orb already restored from the house set when the same OrbData
            // is there, so the zone and the house share it.
            zone.addOrb(fetchOrb(orbData));
        }
    }

    private static void fillInZoneEclipses(Zone zone, List<EclipseData> eclipseDataList) {
        zone.getEclipses();
        for (EclipseData eclipseData : eclipseDataList) {
            zone.addEclipse(fetchEclipse(eclipseData));
        }
    }

    private static void fillInHousePostProcess(House house, HouseData housedata) {
        // Zoneless cleanup runs first, so the final house orb set is built from the corrected
        // zoneless set.
        houseZonelessOrbUpdate(house);
        houseOrbUpdate(house);
    }

    /* - - Assisting methods related to "fill-in" methods - - */
    /* Wheels are restored once per WheelData and shared
     * between moods, zones and orbs.
     */

    private static Wheel fetchWheel(WheelData wheelData, Mood mood) {
        // Cached by WheelData: the first caller decides the owner passed to the Wheel constructor,
        // and later callers get the same Wheel whatever owner they pass.
        if (retrieveWheelMap.containsKey(wheelData)) {
            return retrieveWheelMap.get(wheelData);
        }

        Wheel wheel = new Wheel(mood);
        fillInBasicWheel(wheel, wheelData);
        retrieveWheelMap.put(wheelData, wheel);
        return wheel;
    }

    private static Wheel fetchWheel(WheelData wheelData, Zone zone) {
        if (retrieveWheelMap.containsKey(wheelData)) {
            return retrieveWheelMap.get(wheelData);
        }

        Wheel wheel = new Wheel(zone);
        fillInBasicWheel(wheel, wheelData);
        retrieveWheelMap.put(wheelData, wheel);
        return wheel;
    }

    private static Wheel fetchWheel(WheelData wheelData, Orb orb) {
        if (retrieveWheelMap.containsKey(wheelData)) {
            return retrieveWheelMap.get(wheelData);
        }

        Wheel wheel = new Wheel(orb);
        fillInBasicWheel(wheel, wheelData);
        retrieveWheelMap.put(wheelData, wheel);
        return wheel;
    }

    private static void fillInBasicWheel(Wheel wheel, WheelData wheelData) {
        // The index and enums come first, then the three sub-wheels, each written into the objects
        // the wheel's getters return.
        wheel.setCurrentMoodIndex(wheelData.moodIndex);
        fillInWheelSelectedWheel(wheel, wheelData.selectedWheel);
        fillInWheelMoodIcon(wheel, wheelData.currentIconMood);
        fillInColorWheel(wheel.getMidWheel(), wheelData.midWheel);
        fillInWarmColdWheel(wheel.getTopWheel(), wheelData.topWheel);
        fillInWarmColdWheel(wheel.getBottomWheel(), wheelData.bottomWheel);
    }

    private static void fillInWheelSelectedWheel(Wheel wheel, int selectedWheelIndex) {
        // Stored ordinal 0 gives COLOR and 1 gives KELVIN; any other value throws
        // ArrayIndexOutOfBoundsException.
        Wheel.SelectedWheel[] values = {
                Wheel.SelectedWheel.COLOR,
                Wheel.SelectedWheel.KELVIN
        };
        /* Set the wheel directly from its stored ordinal. */
        wheel.setSelectedWheel(values[selectedWheelIndex]);
    }

    private static void fillInWheelMoodIcon(Wheel wheel, int iconMoodIndex) {
        // Uses the same bounded lookup as mood icons, so an out-of-range value becomes DEFAULT.
        wheel.setInternalMoodIcon(ordinalToIconMood(iconMoodIndex));
    }

    private static void fillInColorWheel(Wheel.ColorWheel colorWheel, ColorWheelData colorWheelData) {
        colorWheel.setAngle(colorWheelData.angle);
        colorWheel.setIntensity(colorWheelData.intensity);
        colorWheel.setWarm(colorWheelData.warm);
        colorWheel.setWarmRatio(colorWheelData.warmRatio);
    }

    private static void fillInWarmColdWheel(Wheel.WarmColdWheel warmColdWheel,
                                            WarmColdWheelData warmColdWheelData) {
        warmColdWheel.setAngle(warmColdWheelData.angle);
        warmColdWheel.setIntensity(warmColdWheelData.intensity);
    }

    /* Supporting methods related to "fill-in" methods. */
    private static void houseZonelessOrbUpdate(House house) {
        // Orbs are collected first and removed after the loop, because removing inside the
        // for-each loop would break its iterator for standard sets.
        Set<Orb> orbs = house.getZonelessOrbs();
        Set<Orb> toDelete = new HashSet<Orb>();
        for (Orb orb : orbs) {
            // Once zones are restored, an orb that no longer reports itself as zoneless is dropped
            // from this set.
            if (!orb.isZoneless()) {
                // We have a zoned orb here
                toDelete.add(orb);
            }
        }
        orbs.removeAll(toDelete);
    }

    /* Collect the orbs of all zones and the zoneless
     * orbs into the house orb set.
     */
    private static void houseOrbUpdate(House house) {
        // Adds rather than replaces, so orbs restored in fillInHouseOrbs stay, and adding an orb
        // that is already present has no effect.
        Set<Orb> orbs = house.getOrbs();

        /* Add the zone orbs to the Orbs group */
        for (Zone zone : house.getZones()) {
            orbs.addAll(zone.getOrbs());
        }

        orbs.addAll(house.getZonelessOrbs());
    }
}
