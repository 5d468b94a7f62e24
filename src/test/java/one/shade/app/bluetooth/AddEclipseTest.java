/*
 * Drives the eclipse add-product flow end to end under Robolectric, with a fake device behind
 * shadowed GATT and scanner classes. The test clicks through the drawer, scan, identify and room
 * creation steps, waiting for each screen to appear before the next click. It then checks the
 * stored house and the packets the device received.
 */
package one.shade.app.bluetooth;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.fragments.ZoneListFragment;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;
import one.shade.app.stubs.FakeShadeDevice.Packet;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * Adds a new eclipse through the add-product screen into a new zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class AddEclipseTest {
    @Test
    public void newEclipseIsProvisionedIntoANewZone() {
        FakeShadeDevice device = FakeShadeDevice.eclipse("C0:00:00:00:00:05").inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products_eclipses);
        // The flow advances through asynchronous BLE callbacks, so each wait must come before the
        // next click.
        waitFor("identify prompt", () -> shown(activity, R.id.provision_eclipse_identify_layout));
        click(activity, R.id.provision_eclipse_identify_yes);
        waitFor("room creation", () -> shown(activity, R.id.room_creation));
        ((TextView) activity.findViewById(R.id.group_name_edit)).setText("Hall");
        click(activity, R.id.group_creation_create);
        waitFor("my shade", () -> screen(activity) instanceof ZoneListFragment);

        Zone hall = SingletonHouse.getHouse().getSelectedZone();
        assertEquals("Hall", hall.getName());
        Eclipse eclipse = hall.getEclipses().get(0);
        assertEquals(device.mac, eclipse.getMac());
        assertTrue(device.isProvisioned());
        // The stored eclipse has the address the device took when provisioning was committed.
        assertEquals(eclipse.getAddress(), device.address());
        // The last provisioning write for an eclipse turns its LED off. That packet must carry the
        // house auth, not DEFAULT_AUTH, and the payload byte toByte(false).
        Packet ledOff = device.last(BLEUtils.OPCODE_ECLIPSE_SET_DIODE);
        assertArrayEquals(StorageUtil.getAuthKey(), ledOff.auth);
        assertArrayEquals(new byte[]{0}, ledOff.payload);
    }
}
