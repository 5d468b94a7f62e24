/*
 * Exercises the main screen's connected switch against a fake lamp saved as known. The first tap
 * connects and writes a no-op, the second disconnects, and the third connects again. Recorded
 * packets are cleared between the cycles. Finally, a connection-state event injected while the
 * house settings screen is shown changes the switch but not the link.
 */
package one.shade.app.bluetooth;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.control.Action;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * The connect switch on my shade connects to the known lamp, drops the link and connects again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class ConnectSwitchTest {
    @Test
    public void switchConnectsAndDisconnects() {
        FakeShadeDevice device = knownLamp("C0:00:00:00:00:03", "Lamp");
        MainActivity activity = start();
        Switch connect = activity.findViewById(R.id.connected_switch);
        // Starting the activity alone leaves the switch off.
        assertFalse(connect.isChecked());

        click(activity, R.id.connected_switch);
        waitFor("connection", device::isConnected);
        waitFor("no-op written", () -> device.last(BLEUtils.OPCODE_NO_OP) != null);
        assertTrue(connect.isChecked());

        click(activity, R.id.connected_switch);
        waitFor("disconnection", () -> !device.isConnected());
        assertFalse(connect.isChecked());
        pump(1500);

        // Clearing means the no-op check below can only pass on a new write made after the
        // reconnect.
        device.packets.clear();
        click(activity, R.id.connected_switch);
        waitFor("reconnection", () -> device.isConnected() && device.last(BLEUtils.OPCODE_NO_OP) != null);
        assertTrue(connect.isChecked());

        // On the zone settings a connection event only shows on the switch; the link stays.
        click(activity, R.id.nav_house_settings);
        // The event is injected straight into Action, with no disconnect on the fake.
        Action.connectionStateChange(false);
        pump(1500);
        assertFalse(((Switch) activity.findViewById(R.id.connected_switch)).isChecked());
        // Taken together: the switch reads off while the fake is still connected.
        assertTrue(device.isConnected());
    }
}
