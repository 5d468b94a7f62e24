/*
 * Runs the add-product flow against a fake orb reporting firmware 1, so the scan leads to the
 * update prompts before the identify prompt. After the update, the test checks that the
 * restart-in-DFU packet used the default auth and that the fake reports the app's current version.
 * Provisioning into a newly created zone follows, and then the model is compared with the device.
 */
package one.shade.app.bluetooth;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.provision.Controller;
import one.shade.app.fragments.ZoneListFragment;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * An orb on old firmware is updated first (restart in DFU, transfer), then provisioned into a new
 * zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class AddOrbWithFirmwareUpdateTest {
    @Test
    public void oldOrbIsUpdatedThenAdded() {
        // firmware(1) makes the fake old enough to be offered an update.
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:04").firmware(1).inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        waitFor("update identify prompt", () -> shown(activity, R.id.dfu_identify_layout));
        click(activity, R.id.dfu_identify_yes);
        waitFor("update prompt", () -> shown(activity, R.id.dfu_accept_layout));
        click(activity, R.id.dfu_accept_yes);
        waitFor("identify prompt after the update", () -> shown(activity, R.id.provision_identify_layout));
        // The orb is not yet in the house at this point, so the restart command carries the
        // default auth rather than the house key.
        assertArrayEquals(BLEUtils.DEFAULT_AUTH, device.last(BLEUtils.OPCODE_RESTART_IN_DFU).auth);
        // The transfer must leave the fake on exactly Controller.currentAppVersion.
        assertEquals(Controller.currentAppVersion, device.appVersion());
        click(activity, R.id.provision_identify_yes);
        waitFor("room creation", () -> shown(activity, R.id.room_creation));
        ((TextView) activity.findViewById(R.id.group_name_edit)).setText("Attic");
        click(activity, R.id.group_creation_create);
        waitFor("my shade", () -> screen(activity) instanceof ZoneListFragment);

        // The newly created zone is expected to be the selected one, and get(0) expects the
        // updated orb to be its first orb.
        Zone attic = SingletonHouse.getHouse().getSelectedZone();
        assertEquals("Attic", attic.getName());
        Orb orb = attic.getOrbs().get(0);
        assertEquals(device.mac, orb.getMac());
        assertTrue(device.isProvisioned());
        assertEquals(orb.getAddress(), device.address());
    }
}
