/*
 * Chains two provisioning flows in one activity. First an orb goes into a zone made on the
 * room-creation screen. Then an eclipse found by the eclipse scan is placed into that zone through
 * its room-selection spinner. Afterwards a tap on the orb's row must reach the fake orb as a power
 * packet.
 */
package one.shade.app.bluetooth;

import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.fragments.ZoneListFragment;
import one.shade.app.model.SingletonHouse;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;

/**
 * Adds a new orb into a new zone and then a new eclipse into that zone; the orb's row switches the
 * orb afterwards, once the link the flow dropped is made again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class AddOrbThenEclipseTest {
    @Test
    public void orbSwitchesAfterAnEclipseJoinsItsNewZone() {
        FakeShadeDevice orb = FakeShadeDevice.orb("C0:00:00:00:00:06").inRange();
        // The eclipse's handle is not kept: it only has to be found by the second scan, and the
        // later checks look at the orb alone.
        FakeShadeDevice.eclipse("C0:00:00:00:00:07").inRange();
        MainActivity activity = start();

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        waitFor("identify prompt", () -> shown(activity, R.id.provision_identify_layout));
        click(activity, R.id.provision_identify_yes);
        waitFor("room creation", () -> shown(activity, R.id.room_creation));
        ((TextView) activity.findViewById(R.id.group_name_edit)).setText("Workshop");
        click(activity, R.id.group_creation_create);
        waitFor("my shade", () -> screen(activity) instanceof ZoneListFragment);
        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products_eclipses);
        waitFor("eclipse identify prompt", () -> shown(activity, R.id.provision_eclipse_identify_layout));
        click(activity, R.id.provision_eclipse_identify_yes);
        waitFor("room selection", () -> shown(activity, R.id.eclipse_room_selection));
        ((Spinner) activity.findViewById(R.id.eclipse_group_select_spinner)).setSelection(0);
        click(activity, R.id.eclipse_group_button_ok);
        waitFor("my shade again", () -> screen(activity) instanceof ZoneListFragment);

        String name = SingletonHouse.getOrbFromMac(orb.mac).getName();
        ((ViewGroup) textView(activity, name).getParent().getParent()).getChildAt(0).performClick();
        waitFor("power", () -> orb.last(BLEUtils.OPCODE_POWER_SET) != null);
        // The first tap is expected to send power off, a single 0 byte.
        assertArrayEquals(new byte[]{0}, orb.last(BLEUtils.OPCODE_POWER_SET).payload);
    }
}
