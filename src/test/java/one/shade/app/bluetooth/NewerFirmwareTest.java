/*
 * Adds a fake orb reporting firmware 3 and answers yes at the identify prompt. The test waits
 * until the progress text mentions the version, pumps 2000 ms more, then checks three things. The
 * text is still shown, no provisioning packet reached the device, and room selection never
 * appeared.
 */
package one.shade.app.bluetooth;

import android.widget.TextView;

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

/**
 * An orb with firmware newer than the app knows (version 3) is identified but not provisioned;
 * the screen says why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class NewerFirmwareTest {
    @Test
    public void newerOrbIsNotProvisioned() {
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:09").firmware(3).inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        waitFor("identify prompt", () -> shown(activity, R.id.provision_identify_layout));
        click(activity, R.id.provision_identify_yes);
        TextView status = activity.findViewById(R.id.product_progress_text);
        // Matching on "3" ties this check to firmware(3) above, so changing one needs the other
        // changed too.
        waitFor("version message", () -> status.getText().toString().contains("3"));
        // The extra pump lets any later screen change happen before the asserts, so they show the
        // message stays.
        pump(2000);

        assertTrue(status.isShown());
        assertNull(device.last(BLEUtils.OPCODE_PROVISION_BEGIN));
        assertFalse(device.isProvisioned());
        assertFalse(shown(activity, R.id.orb_room_selection));
    }
}
