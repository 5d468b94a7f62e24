/*
 * Starts with a lamp saved as known and drives three command paths: a tap on the orb's row, a tap
 * on a mood in the mood bar, and a direct mood send through NetUtil. For each path it reads the
 * fake's last packet of the expected opcode and checks the address, auth or payload. The power
 * packet goes to the orb's own address, while both mood packets go to the zone id.
 */
package one.shade.app.bluetooth;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.net.NetUtil;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;
import one.shade.app.stubs.FakeShadeDevice.Packet;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * After a start with a saved house, power, mood index and mood data changes reach the provisioned
 * lamp with the house's auth and the right address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class KnownLampCommandsTest {
    @Test
    public void commandsReachTheLamp() {
        FakeShadeDevice device = knownLamp("C0:00:00:00:00:02", "Lamp");
        MainActivity activity = start();

        // The orb's row: its background takes the tap that switches the orb. The first command
        // also opens the connection.
        ((ViewGroup) textView(activity, "Lamp").getParent().getParent()).getChildAt(0).performClick();
        waitFor("power", () -> device.last(BLEUtils.OPCODE_POWER_SET) != null);
        // The known lamp's zone is expected to be the selected zone, so get(0) below is that lamp.
        Zone zone = SingletonHouse.getHouse().getSelectedZone();
        Packet power = device.last(BLEUtils.OPCODE_POWER_SET);
        assertEquals(device.address(), power.address);
        // Model and packet agree: after the tap the orb's power is false and the packet carries
        // the single byte 0.
        assertFalse(zone.getOrbs().get(0).getPower());
        assertArrayEquals(new byte[]{0}, power.payload);
        assertArrayEquals(StorageUtil.getAuthKey(), power.auth);

        ((ViewGroup) activity.findViewById(R.id.zone_mood_bar_layout)).getChildAt(1).performClick();
        waitFor("mood index", () -> device.last(BLEUtils.OPCODE_MOOD_INDEX_SET) != null);
        Packet index = device.last(BLEUtils.OPCODE_MOOD_INDEX_SET);
        assertEquals(zone.getZoneId(), index.address);
        // The index travels as one byte, cast from the zone's mood index.
        assertArrayEquals(new byte[]{(byte) zone.getMoodIndex()}, index.payload);
        assertEquals(1, zone.getMoodIndex());

        Mood mood = zone.getCurrentMood();
        // The mood sent is the zone's current mood after the index change above.
        NetUtil.sendZoneForceUpdateMood(zone.getZoneId(), mood);
        waitFor("mood data", () -> device.last(BLEUtils.OPCODE_FORCE_WORKING_MOOD_SET) != null);
        Packet data = device.last(BLEUtils.OPCODE_FORCE_WORKING_MOOD_SET);
        assertEquals(zone.getZoneId(), data.address);
        assertArrayEquals(StorageUtil.getAuthKey(), data.auth);
        // The payload is read as big-endian shorts. Top warm is at byte 0 and mid blue at byte 14,
        // the eighth short.
        assertEquals(mood.getTopWarm(), ByteBuffer.wrap(data.payload).getShort());
        assertEquals(mood.getMidBlue(), ByteBuffer.wrap(data.payload).getShort(14));
    }
}
