/*
 * Tests StorageUtil saving and loading with a real MainActivity from Robolectric, whose
 * preferences hold the saved data. Each test changes the house through SingletonHouse, saves, then
 * removes the in-memory house so the values have to come back from storage. The cases are a round
 * trip of zone, orb, mood name, mood icon and auth key; a zone saved alongside an orb that has no
 * zone; and a stored string that cannot be read.
 */
package one.shade.app.model.storage;

import android.content.Context;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.shade.app.MainActivity;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The house and the keys are saved in the main activity's preferences and read back at the next
 * start; data that cannot be read gives an empty house and new keys.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Kept so the unreadable-data test can write into the activity's preferences.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume before each test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void savedHouseSurvivesRestart() {
        // The zone id comes from StorageUtil, and the same id is used to find the zone after load.
        Zone zone = new Zone(StorageUtil.nextZoneId());
        zone.setName("Kitchen");
        SingletonHouse.getHouse().addZone(zone);
        Orb orb = new Orb();
        orb.setMac("00:11:22:33:44:55");
        orb.setAddress(StorageUtil.nextDeviceId());
        orb.setName("Table");
        zone.addOrb(orb);
        // No moods are added here, so get(0) relies on the house already holding at least one
        // house mood.
        Mood mood = SingletonHouse.getHouse().getHouseMoods().get(0);
        mood.setName("Evening");
        mood.setIcon(IconMood.NIGHT);
        // The key is read before saving so load can be shown to bring back the same bytes.
        byte[] auth = StorageUtil.getAuthKey();
        StorageUtil.save();

        // A fresh House replaces the one in memory, so every value asserted below must come from
        // load.
        SingletonHouse.setHouse(new House());
        StorageUtil.load();

        Zone loaded = SingletonHouse.getZone(zone.getZoneId());
        assertEquals("Kitchen", loaded.getName());
        Orb loadedOrb = loaded.getOrbs().get(0);
        assertEquals("Table", loadedOrb.getName());
        assertEquals(orb.getAddress(), loadedOrb.getAddress());
        // The MAC is known again after load, so the known-orb lookup reflects the loaded orbs.
        assertTrue(SingletonHouse.isKnownOrbMac("00:11:22:33:44:55"));
        Mood loadedMood = SingletonHouse.getHouse().getHouseMoods().get(0);
        assertEquals("Evening", loadedMood.getName());
        assertEquals(IconMood.NIGHT, loadedMood.getIcon());
        assertArrayEquals(auth, StorageUtil.getAuthKey());
    }

    @Test
    public void zonelessOrbIsSavedOnceAndFirstZoneListLoads() {
        Zone zone = new Zone(StorageUtil.nextZoneId());
        SingletonHouse.getHouse().addZone(zone);
        Orb orb = new Orb();
        orb.setMac("00:11:22:33:44:66");
        // addOrb on the house, not on a zone, leaves the orb without a zone.
        SingletonHouse.getHouse().addOrb(orb);
        StorageUtil.save();

        // No load call follows: the asserts below expect SingletonHouse to bring back the saved
        // house after being set to null.
        SingletonHouse.setHouse(null);

        assertEquals(zone.getZoneId(), SingletonHouse.getSortedZones().first().getZoneId());
        // Both counts are 1: the zoneless orb is neither lost nor doubled in the house's orb
        // lists.
        assertEquals(1, SingletonHouse.getHouse().getZonelessOrbs().size());
        assertEquals(1, SingletonHouse.getHouse().getOrbs().size());
    }

    @Test
    public void unreadableDataFallsBackToDefaults() {
        SingletonHouse.getHouse().addZone(new Zone(StorageUtil.nextZoneId()));
        byte[] auth = StorageUtil.getAuthKey();
        // commit writes synchronously, so the load below reads this broken string.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(StorageUtil.STORED_MODEL_STRING, "not a saved house").commit();

        StorageUtil.load();

        // The zone added before the broken load is gone, and the auth key differs from the one
        // read earlier, so new keys were made.
        assertTrue(SingletonHouse.getHouse().getZones().isEmpty());
        assertFalse(Arrays.equals(auth, StorageUtil.getAuthKey()));
    }
}
