package one.shade.app.bluetooth;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A known lamp that has been connected once and now advertises as the DFU target is not taken as
 * connected when the switch connects again: nothing is written to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class LampInDfuModeTest {
    @Test
    public void noCommandIsWrittenToTheDfuTarget() {
        FakeShadeDevice device = knownLamp("C0:00:00:00:00:05", "Lamp");
        MainActivity activity = start();
        click(activity, R.id.connected_switch);
        waitFor("no-op written", () -> device.last(BLEUtils.OPCODE_NO_OP) != null);
        click(activity, R.id.connected_switch);
        waitFor("disconnection", () -> !device.isConnected());
        pump(1500);

        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac)).setName(BLEControl.ORB_DFU_NAME);
        device.packets.clear();
        click(activity, R.id.connected_switch);
        pump(3000);
        assertTrue(device.packets.isEmpty());
    }
}
