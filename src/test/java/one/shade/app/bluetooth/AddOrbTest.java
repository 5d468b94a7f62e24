/*
 * Drives the add-product flow in a Robolectric activity that uses a fake GATT and a fake scanner.
 * It then checks the result on two sides: the app's model and the packets the fake orb recorded. A
 * zone is saved before start so that the room-selection spinner has an entry to pick. The mood
 * sent mid-flow is checked last, because it is only expected after the zone list is back.
 */
package one.shade.app.bluetooth;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.control.ProvisionModel;
import one.shade.app.fragments.ZoneListFragment;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Orb;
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
 * Adds a new orb through the add-product screen into the house's existing zone; a mood sent
 * meanwhile is written once the flow has ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class AddOrbTest {
    @Test
    public void newOrbIsProvisionedIntoTheChosenZone() {
        // keys supplies the zone's group id and is saved together with the house.
        ProvisionModel keys = new ProvisionModel();
        House house = new House();
        Zone living = new Zone(keys.nextGroupId());
        living.setName("Living");
        house.addZone(living);
        saveHouse(house, keys);
        // The fake orb starts unprovisioned; isProvisioned is asserted true only after the flow.
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:01").inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        // A mood sent during the flow waits in the queue and is written once the flow has ended.
        NetUtil.sendZoneForceUpdateMood(living.getZoneId(), living.getCurrentMood());
        waitFor("identify prompt", () -> shown(activity, R.id.provision_identify_layout));
        click(activity, R.id.provision_identify_yes);
        waitFor("room selection", () -> shown(activity, R.id.orb_room_selection));
        ((Spinner) activity.findViewById(R.id.orb_group_select_spinner)).setSelection(0);
        click(activity, R.id.orb_group_button_ok);
        waitFor("my shade", () -> screen(activity) instanceof ZoneListFragment);

        // The orb is looked up by the fake device's MAC. If provisioning never added it to the
        // model, orb is null and the next line fails.
        Orb orb = SingletonHouse.getOrbFromMac(device.mac);
        assertEquals(living.getZoneId(), orb.getZone().getZoneId());
        assertTrue(texts(activity).contains(orb.getName()));
        assertTrue(device.isProvisioned());
        assertEquals(orb.getAddress(), device.address());
        // The add-zone packet must carry the stored house auth key, not the default one, and be
        // addressed to the orb's assigned address.
        Packet addZone = device.last(BLEUtils.OPCODE_ADD_ZONE);
        assertArrayEquals(StorageUtil.getAuthKey(), addZone.auth);
        assertEquals(orb.getAddress(), addZone.address);
        // The zone id leads the payload, high byte first. For example, 0xC000 arrives as
        // payload[0]=0xC0 and payload[1]=0x00 and is rebuilt as (0xC0 << 8) | 0x00. The 0xff masks
        // stop the signed byte 0xC0 from sign-extending to a negative int.
        assertEquals(living.getZoneId(), ((addZone.payload[0] & 0xff) << 8) | (addZone.payload[1] & 0xff));
        // This condition only holds once the mood queued before the identify prompt has been
        // written to the device.
        waitFor("queued mood", () -> device.last(BLEUtils.OPCODE_FORCE_WORKING_MOOD_SET) != null);
    }
}
