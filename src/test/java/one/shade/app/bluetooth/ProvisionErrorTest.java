/*
 * Makes the fake orb fail on the net-key step and runs the add flow through identify. It waits for
 * the cancel packet and pumps 3000 ms. It then checks that the app-key step never ran and the
 * device stayed unprovisioned. It also checks that the progress bar is still shown, room selection
 * never appeared, and the house records no device MAC.
 */
package one.shade.app.bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * An error read after the net key stops the provisioning: it is cancelled on the device and no
 * room is offered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class ProvisionErrorTest {
    @Test
    public void errorCancelsProvisioning() {
        // failOn names the step the fake answers with an error; later steps such as the app key
        // must not be sent.
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:08").failOn(BLEUtils.OPCODE_PROVISION_NET_KEY).inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        waitFor("identify prompt", () -> shown(activity, R.id.provision_identify_layout));
        click(activity, R.id.provision_identify_yes);
        waitFor("cancel", () -> device.last(BLEUtils.OPCODE_PROVISION_CANCEL) != null);
        pump(3000);

        assertFalse(device.isProvisioned());
        assertNull(device.last(BLEUtils.OPCODE_PROVISION_APP_KEY));
        assertFalse(shown(activity, R.id.orb_room_selection));
        // The progress bar is still visible after the pump; no room screen has replaced it.
        assertTrue(shown(activity, R.id.product_progress_bar));
        assertTrue(SingletonHouse.getKnownDeviceMacs().isEmpty());
    }
}
