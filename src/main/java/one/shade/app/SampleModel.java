/*
 * Builds in-memory House objects filled with zones, orbs, eclipses and moods. Each public factory
 * creates a fresh House, creates and configures Zones, Orbs and Eclipses through setters, attaches
 * them, and returns the house. The helpers fill a zone's mood list either by position from the
 * house's own mood list or from a list of mood icons, and add features to orbs. The four static
 * Mood fields are handed to every sampleHouse1 result. Apart from sampleHouse2's random mood
 * indices, each factory builds the same structure on every call.
 */
package one.shade.app;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Random;

import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.EclipseAssociation;
import one.shade.app.model.core.FeatureType;
import one.shade.app.model.core.House;
import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.IconOrb;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

@SuppressWarnings("WeakerAccess")
public class SampleModel {

    /**
     * Built once when the class loads, each with id 0 and its own icon; sampleHouse1 passes these
     * same instances to addMood of several zones rather than making new ones per zone.
     */
    private static final Mood bookMood = newMood(IconMood.BOOK);
    private static final Mood coffeeMood = newMood(IconMood.COFFEE);
    private static final Mood energizeMood = newMood(IconMood.ENERGIZE);
    private static final Mood offMood = newMood(IconMood.OFF);

    @NonNull
    private static Mood newMood(IconMood icon) {
        Mood mood = new Mood(0);
        mood.setIcon(icon);
        return mood;
    }

    /**
     * Zone moods are picked by position from the new House's own mood list, so that list must
     * already hold at least 13 entries for index 12 below, or List.get throws. Each zone is set up
     * in full before it is added to the house: moods, selected mood, orbs, eclipses, then
     * applyMoodsToOrbs.
     */
    public static House exampleHouse() {
        House house = new House();

        Zone zone1 = new Zone(1);

        zone1.setIcon(IconZone.LIVING_ROOM);
        zone1.setName("Living room");

        Orb orb1 = new Orb();
        Orb orb2 = new Orb();
        // Eclipse ids match the addresses set below, 611 and 612, and each orb's GUID equals its
        // address.
        Eclipse eclipse1 = new Eclipse(611L);
        Eclipse eclipse2 = new Eclipse(612L);

        orb1.setName("Table Orb");
        orb1.setGuid(11L);
        orb1.setAddress(11);
        orb1.setMac("00:11");
        orb1.setPower(true);

        orb2.setName("Corner Orb");
        orb2.setAddress(12);
        orb2.setGuid(12L);
        orb2.setMac("00:12");
        orb2.setPower(true);

        eclipse1.setName("Entry Eclipse");
        eclipse1.setMac("01:11");
        eclipse1.setAddress(611);

        eclipse2.setName("Table Eclipse");
        eclipse2.setMac("01:12");
        eclipse2.setAddress(612);

        // Takes house moods 0, 1, 2, 12, 6, 3 and 4 in that order, so the mood index 3 set next
        // selects the fourth entry, which is house mood 12.
        updateZoneMoods(zone1, house, 0,1,2,12,6,3,4);
        zone1.setMoodIndex(3);
        zone1.addOrb(orb1);
        zone1.addOrb(orb2);
        zone1.addEclipse(eclipse1);
        zone1.addEclipse(eclipse2);
        // Called last, once the mood list and both orbs are in place.
        zone1.applyMoodsToOrbs();


        Zone zone2 = new Zone(2);

        zone2.setIcon(IconZone.KITCHEN);
        zone2.setName("Kitchen");

        // The variables are reused but point to new objects; the first zone keeps the earlier
        // ones.
        orb1 = new Orb();
        eclipse1 = new Eclipse(621L);

        orb1.setName("Kitchen Orb");
        orb1.setGuid(21L);
        orb1.setAddress(21);
        orb1.setMac("00:21");
        orb1.setPower(true);

        eclipse1.setName("Wall Eclipse");
        eclipse1.setAddress(621);
        eclipse1.setMac("01:21");

        // House moods 8, 2, 11 and 5; mood index 1 then selects house mood 2.
        updateZoneMoods(zone2, house, 8,2,11,5);
        zone2.setMoodIndex(1);
        zone2.addOrb(orb1);
        zone2.addEclipse(eclipse1);
        zone2.applyMoodsToOrbs();

        house.addZone(zone1);
        house.addZone(zone2);
        return house;
    }

    /**
     * Clears the list getMoodList returns, then passes the house mood at each given position to
     * addMood in argument order. A repeated index adds that mood twice, an index outside the house
     * list throws IndexOutOfBoundsException, and no indices leaves the zone with no moods.
     */
    public static void updateZoneMoods(Zone zone, House house, int ... indices) {
        List<Mood> zoneMoodList = zone.getMoodList();
        zoneMoodList.clear();
        List<Mood> houseMoods = house.getHouseMoods();
        for (int i:indices) {
            zone.addMood(houseMoods.get(i));
        }
    }

    @NonNull
    public static House sampleHouse1() {
        House house = new House();

        Eclipse eclipse1 = new Eclipse(0x001L);
        Eclipse eclipse2 = new Eclipse(0x002L);
        Eclipse eclipse3 = new Eclipse(0x003L);

        // Setup Zones
        Zone livingZone = new Zone(0x001);

        livingZone.setMoodIndex(1);
        livingZone.setName("Living Room");
        house.addZone(livingZone);

        livingZone.addMood(bookMood);
        livingZone.addMood(coffeeMood);
        livingZone.addMood(energizeMood);
        livingZone.addMood(offMood);

        Zone kitchenZone = new Zone(0x002);
        kitchenZone.setMoodIndex(3);
        kitchenZone.setName("Kitchen");
        house.addZone(kitchenZone);

        kitchenZone.addMood(bookMood);
        kitchenZone.addMood(coffeeMood);
        kitchenZone.addMood(energizeMood);
        kitchenZone.addMood(offMood);

        Zone hallwayZone = new Zone(0x003);
        hallwayZone.setMoodIndex(5);
        hallwayZone.setName("Hallway");
        house.addZone(hallwayZone);

        hallwayZone.addMood(coffeeMood);
        hallwayZone.addMood(energizeMood);
        hallwayZone.addMood(offMood);

        // This zone gets moods but no orbs and no explicit mood index.
        Zone sleepingZone = new Zone(0x004);

        sleepingZone.setName("Sleeping Room");
        house.addZone(sleepingZone);

        sleepingZone.addMood(coffeeMood);
        sleepingZone.addMood(offMood);

        // Create Orbs
        Orb livingOrb1 = new Orb();
        livingOrb1.setGuid(101L);
        livingOrb1.setName("Table Lamp");
        livingOrb1.associate(eclipse1);
        livingZone.addOrb(livingOrb1);


        Orb livingOrb2 = new Orb();
        livingOrb2.setIcon(IconOrb.UPSIDE_DOWN);
        livingOrb2.setGuid(102L);
        livingOrb2.setName("Floor Lamp");
        // Features are added but not enabled; orbAddFeature with active true enables one.
        orbAddFeatures(livingOrb2, FeatureType.SUNRISE, FeatureType.NIGHT_FALL, FeatureType.ECO_MODE);
        livingZone.addOrb(livingOrb2);

        Orb livingOrb3 = new Orb();
        livingOrb3.setGuid(103L);
        livingOrb3.setName("Coffee Table Lamp");
        orbAddFeatures(livingOrb3, FeatureType.SUNRISE, FeatureType.NIGHT_FALL);
        livingOrb3.associate(eclipse1);
        livingOrb3.associate(eclipse2);
        livingOrb3.associate(eclipse3);
        // Switches only the eclipse3 association to the Mood type, after all three associations
        // exist.
        livingOrb3.changeAssociation(eclipse3, EclipseAssociation.AssociationType.Mood);
        livingZone.addOrb(livingOrb3);

        Orb kitchenOrb = new Orb();
        kitchenOrb.setGuid(104L);
        orbAddFeatures(kitchenOrb, FeatureType.SUNRISE, FeatureType.ECO_MODE);
        kitchenOrb.setName("Kitchen Lamp");
        kitchenOrb.associate(eclipse1);
        kitchenOrb.associate(eclipse2);
        kitchenZone.addOrb(kitchenOrb);

        Orb hallwayOrb1 = new Orb();
        hallwayOrb1.setGuid(105L);
        orbAddFeatures(hallwayOrb1, FeatureType.SUNRISE, FeatureType.NIGHT_FALL);
        hallwayOrb1.setName("Ceiling Lamp");
        hallwayOrb1.associate(eclipse1);
        hallwayOrb1.associate(eclipse2);
        hallwayZone.addOrb(hallwayOrb1);

        Orb hallwayOrb2 = new Orb();
        hallwayOrb2.setIcon(IconOrb.UPSIDE_DOWN);
        hallwayOrb2.setGuid(106L);
        hallwayOrb2.setName("Dresser Lamp");
        orbAddFeatures(hallwayOrb2, FeatureType.SUNRISE);
        hallwayZone.addOrb(hallwayOrb2);

        return house;
    }

    @NonNull
    public static House sampleHouse2() {

        House house = new House();
        house.setHouseName("Robin's Mansion");

        String[]roomNames = new String[]{
                "Scullery",
                "Grand Foyer",
                "Gallery",
                "Great Hall",
                "Dining Hall",
                "Balcony",
                "Bed Chamber 1",
                "Bed Chamber 2",
                "Bedroom",
                "Guest Bedroom",
                "Bathroom 1",
                "Bathroom 2",
                "Bathroom 3",
                "Guest Bathroom",
                "Cloak Room",
                "Pantry",
                "Kitchen",
                "Celler Bar",
                "Outdoor Bar",
                "Boudoirs",
                "Banquet Hall",
                "Pool Room",
                "Larder",
                "Wine Cellar",
                "Library",
                "Closet"
        };


        // Declared outside the loop so that afterwards it holds the last zone created; it stays
        // null only if roomNames is empty.
        Zone zone = null;
        int zoneIndex = 1;
        Random r = new Random();
        for (String roomname : roomNames) {
            zone = new Zone(zoneIndex);

            // nextInt(6) yields 0 to 5 inclusive.
            zone.setMoodIndex(r.nextInt(6));
            zone.setName(roomname);
            zone.setIcon(getIconFromIndex(zoneIndex));
            house.addZone(zone);

            zoneIndex++;
        }
        // Only the last zone in roomNames receives an orb, which has a GUID but no name.
        if (zone != null) {
            Orb orb = new Orb();
            orb.setGuid(1337L);
            zone.addOrb(orb);
        }

        return house;
    }

    /**
     * Picks an icon by remainder over twelve, so 0 and 12 both give LIVING_ROOM. As sampleHouse2
     * counts from 1, room 1 gets BEDROOM, room 12 wraps to LIVING_ROOM and room 26 gets KITCHEN,
     * since 26 % 12 is 2. A negative index gives a negative remainder and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static IconZone getIconFromIndex(int zoneIndex) {
        IconZone[] roomIcons = new IconZone[] {IconZone.LIVING_ROOM, IconZone.BEDROOM, IconZone.KITCHEN, IconZone.OFFICE,
                IconZone.BASEMENT, IconZone.HOBBY_ROOM, IconZone. GUEST_ROOM, IconZone.DINING_ROOM,
                IconZone.CORRIDOR, IconZone.NURSERY, IconZone.CLOSET, IconZone.LAUNDRY_ROOM};
        return roomIcons[zoneIndex%roomIcons.length];
    }


    /**
     * Adds the feature and enables it only when active is true; otherwise the orb has the feature
     * but it stays disabled.
     */
    public static void orbAddFeature(@NonNull Orb orb, FeatureType featureType, boolean active) {
        orb.addFeature(featureType);
        if (active) {
            orb.enableFeature(featureType);
        }
    }


    /**
     * Adds each given feature without enabling it; with no arguments the orb is unchanged.
     */
    public static void orbAddFeatures(@NonNull Orb orb, @NonNull FeatureType... featureType) {
        for (FeatureType type : featureType) {
            orb.addFeature(type);
        }
    }


    /**
     * One zone with two powered orbs known only by name and GUID; the same two GUIDs appear in
     * demoSetting1 and on the storage orbs of demoSetting3.
     */
    @NonNull
    public static House demoSetting2() {
        House house = new House();
        house.setHouseName("Shade Storage");

        Zone storageZone = new Zone(1);
        storageZone.setName("Storage");
        house.addZone(storageZone);

        Orb orb1 = new Orb();
        Orb orb2 = new Orb();

        orb1.setName("Storage lamp");
        orb2.setName("Storage lamp");

        orb1.setGuid(202481590432248L);
        orb2.setGuid(202481586615089L);

        orb1.setPower(true);
        orb2.setPower(true);

        storageZone.addOrb(orb1);
        storageZone.addOrb(orb2);

        return house;
    }


    @NonNull
    public static House demoSetting1() {
        House demo = new House();
        demo.setHouseName("Shade demo");

        Zone stand = new Zone(1);
        stand.setName("Stand");
        demo.addZone(stand);

        Orb orb1 = new Orb();
        Orb orb2 = new Orb();

        orb1.setName("Venstre lampe");
        orb2.setName("Højre lampe");

        orb1.setGuid(202481590432248L);
        orb2.setGuid(202481586615089L);

        orb1.setPower(true);
        orb2.setPower(true);

        stand.addOrb(orb1);
        stand.addOrb(orb2);

        return demo;
    }

    @NonNull
    public static House demoSetting3() {

        House demo = new House();
        demo.setHouseName("Shade HQ");

        Zone desks = new Zone(0x5);
        desks.setName("Desks");
        demo.addZone(desks);

        Zone meeting = new Zone(0x2);
        meeting.setName("Windowless meeting room");
        meeting.setIcon(IconZone.BEDROOM);
        demo.addZone(meeting);

        Zone meeting_north = new Zone(0x3);
        meeting_north.setName("Meeting room north");
        meeting_north.setIcon(IconZone.DINING_ROOM);
        demo.addZone(meeting_north);

        Zone cozy = new Zone(0x4);
        cozy.setIcon(IconZone.KITCHEN);
        cozy.setName("Cozy room");
        demo.addZone(cozy);

        Zone storage = new Zone(0x1);
        storage.setName("Storage");
        demo.addZone(storage);

        Orb deskOrb1 = new Orb();
        Orb deskOrb2 = new Orb();
        Orb deskOrb3 = new Orb();
        Orb meetingorb1 = new Orb();
        Orb meetingorb2 = new Orb();
        Orb cozyorb1 = new Orb();
        Orb storageorb1 = new Orb();
        Orb storageorb2 = new Orb();

        deskOrb1.setName("Desktop lamp 1");
        deskOrb2.setName("Desktop lamp 2");
        deskOrb3.setName("Desktop lamp 3");
        meetingorb1.setName("Meeting lamp");
        meetingorb2.setName("Meeting lamp");
        cozyorb1.setName("Ceiling lamp");
        storageorb1.setName("Storage lamp left");
        storageorb2.setName("Storage lamp right");

        deskOrb1.setGuid(202481591620036L);
        deskOrb2.setGuid(202481599457758L);
        deskOrb3.setGuid(202481591030378L);
        meetingorb1.setGuid(202481586796626L);
        meetingorb2.setGuid(202481593532603L);
        cozyorb1.setGuid(202481600347454L);
        storageorb1.setGuid(202481590432248L);
        storageorb2.setGuid(202481586615089L);

        deskOrb1.setPower(true);
        deskOrb2.setPower(true);
        deskOrb3.setPower(true);
        meetingorb1.setPower(true);
        meetingorb2.setPower(true);
        cozyorb1.setPower(true);
        storageorb1.setPower(true);
        storageorb2.setPower(true);

        desks.addOrb(deskOrb1);
        desks.addOrb(deskOrb2);
        desks.addOrb(deskOrb3);

        // meetingorb2 goes to the meeting zone and meetingorb1 to meeting_north, the reverse of
        // their numbering.
        meeting.addOrb(meetingorb2);
        meeting_north.addOrb(meetingorb1);
        cozy.addOrb(cozyorb1);

        storage.addOrb(storageorb1);
        storage.addOrb(storageorb2);

        // Moods are set up only after every orb is in its zone, the same order exampleHouse keeps
        // before applyMoodsToOrbs, which zoneMoodSetup calls at its end.
        zoneMoodSetup(storage, IconMood.APPLE, IconMood.COMPUTER, IconMood.PARTY, IconMood.OFF);
        zoneMoodSetup(meeting_north, IconMood.CANDLELIGHT, IconMood.BEDTIME, IconMood.COMPUTER,
                IconMood.PLAY, IconMood.CLOTHES, IconMood.OFF, IconMood.ENERGIZE, IconMood.SUN);
        zoneMoodSetup(cozy, IconMood.OFF);
        zoneMoodSetup(desks, IconMood.NIGHT, IconMood.COFFEE, IconMood.BOOK, IconMood.DINNER,
                IconMood.KITCHEN, IconMood.COMPUTER, IconMood.ENERGIZE);

        return demo;

    }

    /**
     * Clears the list getMoodList returns and adds new moods to that same list directly, not
     * through addMood, numbering them from 0 in argument order; storage above ends with APPLE 0,
     * COMPUTER 1, PARTY 2, OFF 3. applyMoodsToOrbs runs once, after the list is filled. With no
     * icons the zone keeps an empty list.
     */
    public static void zoneMoodSetup(Zone zone, IconMood...iconMoods) {
        List<Mood> moodList = zone.getMoodList();
        moodList.clear();
        int moodIndex = 0;
        for (IconMood iconMood : iconMoods) {
            Mood mood = createIconMood(iconMood, moodIndex);
            moodList.add(mood);
            moodIndex++;
        }
        zone.applyMoodsToOrbs();
    }

    /**
     * The mood gets its list position as first argument and the icon as last, with every argument
     * between them zero, whichever icon is passed.
     */
    private static Mood createIconMood(IconMood iconMood, int moodIndex) {
        Mood result;
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (iconMood) {
            case CANDLELIGHT: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case ENERGIZE: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case COMPUTER: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case DEFAULT: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case BEDTIME: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case DINNER: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case COFFEE: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case PARTY: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case NIGHT: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case APPLE: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case SUN: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case OFF: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case BOOK: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case PLAY: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            case CLOTHES: {
                result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
            }
            break;
            default: result = new Mood(moodIndex, 0, 0, 0, 0 ,0, 0, 0, 0, iconMood);
        }
        return result;
    }







}
