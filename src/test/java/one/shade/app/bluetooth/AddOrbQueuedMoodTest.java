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
import one.shade.app.model.core.House;
import one.shade.app.model.core.Zone;
import one.shade.app.net.NetUtil;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;

/**
 * A mood sent while a new orb is being added is written once the add flow has ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class AddOrbQueuedMoodTest {
    @Test
    public void moodQueuedDuringTheFlowIsSentAfterIt() {
        ProvisionModel keys = new ProvisionModel();
        House house = new House();
        Zone living = new Zone(keys.nextGroupId());
        house.addZone(living);
        saveHouse(house, keys);
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:04").inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        NetUtil.sendZoneForceUpdateMood(living.getZoneId(), living.getCurrentMood());
        waitFor("identify prompt", () -> shown(activity, R.id.provision_identify_layout));
        click(activity, R.id.provision_identify_yes);
        waitFor("room selection", () -> shown(activity, R.id.orb_room_selection));
        ((Spinner) activity.findViewById(R.id.orb_group_select_spinner)).setSelection(0);
        click(activity, R.id.orb_group_button_ok);
        waitFor("my shade", () -> screen(activity) instanceof ZoneListFragment);
        waitFor("queued mood", () -> device.last(BLEUtils.OPCODE_FORCE_WORKING_MOOD_SET) != null);
    }
}
