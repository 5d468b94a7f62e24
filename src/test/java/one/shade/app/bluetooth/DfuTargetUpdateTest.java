/*
 * Scans while a fake orb with firmware 1 advertises in DFU mode, accepts the repair prompt and
 * waits for the normal identify prompt. The checks then show that the device advertises the orb
 * name again and runs the app's firmware version. They also show it was identified with the
 * default auth and is still unprovisioned, since the identify prompt is never answered.
 */
package one.shade.app.bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.provision.Controller;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * An orb found in DFU mode ("DfuTarg") gets its firmware, then comes back as an orb to add.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class DfuTargetUpdateTest {
    @Test
    public void orbInDfuModeIsRepaired() {
        // inDfuMode makes the fake come up in DFU mode, and the scan is expected to offer the
        // repair prompt rather than the identify prompt.
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:06").firmware(1).inDfuMode().inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        waitFor("repair prompt", () -> shown(activity, R.id.dfu_orb_found_fix_layout));
        click(activity, R.id.dfu_orb_found_fix_yes);
        waitFor("identify prompt after the update", () -> shown(activity, R.id.provision_identify_layout));

        assertEquals(BLEControl.ORB_NAME, device.name());
        assertEquals(Controller.currentAppVersion, device.appVersion());
        // The repaired orb is not in the house, so its identify packet carries the default auth.
        assertArrayEquals(BLEUtils.DEFAULT_AUTH, device.last(BLEUtils.OPCODE_IDENTIFY).auth);
        assertFalse(device.isProvisioned());
    }
}
