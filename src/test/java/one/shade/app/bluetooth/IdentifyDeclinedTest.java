/*
 * Walks the add flow to the identify prompt and answers no. It waits for the scan buttons to
 * return and for the fake orb's connection to end. It then checks that provisioning never began
 * and that the house records no device MAC.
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
 * When the user did not see the orb blink, it is left alone and the scan buttons come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class IdentifyDeclinedTest {
    @Test
    public void declinedOrbIsNotAdded() {
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:07").inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        waitFor("identify prompt", () -> shown(activity, R.id.provision_identify_layout));
        click(activity, R.id.provision_identify_no);
        waitFor("scan buttons", () -> shown(activity, R.id.scan_for_products));
        // This is a wait rather than an assert, since the link may be released after the buttons
        // are shown again.
        waitFor("link released", () -> !device.isConnected());

        assertFalse(device.isProvisioned());
        // A null for PROVISION_BEGIN shows the flow stopped before the first provisioning packet.
        assertNull(device.last(BLEUtils.OPCODE_PROVISION_BEGIN));
        assertTrue(SingletonHouse.getKnownDeviceMacs().isEmpty());
    }
}
