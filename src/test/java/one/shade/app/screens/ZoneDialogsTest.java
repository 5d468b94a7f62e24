/*
 * Starts MainActivity with a house that has no zones and creates two zones through the add tile's
 * dialog. It then gives the first zone an orb and an eclipse, reopens the zone screen and renames
 * both devices through the arrows in their rows. The createZone helper fills the icon spinner and
 * name field, then presses create. The rename helper opens the arrow's AlertDialog and confirms it
 * with the positive button.
 */
package one.shade.app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 2, the dialogs of my shade: create a zone in a house without one (add tile, icon and name;
 * an empty name takes the icon's default name), rename an orb and an eclipse (right arrow).
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneDialogsTest {

    @Test
    public void createZoneAndRenameDevices() {
        MainActivity activity = Screens.start();
        House house = SingletonHouse.getHouse();
        View root = activity.findViewById(R.id.fragment_container);
        ViewGroup tiles = Screens.group(root, R.id.zones_big_icon_list);
        View configure = root.findViewById(R.id.zone_configure_moods_closed);
        // With no zones, the big icon list holds one tile, the add tile, and the view for
        // configuring moods is hidden.
        assertEquals(1, tiles.getChildCount());
        assertEquals(View.GONE, configure.getVisibility());

        // The first zone becomes the shown one.
        createZone(tiles, 1, "Den");
        Zone den = house.getSelectedZone();
        assertEquals("Den", den.getName());
        assertEquals(IconZone.BEDROOM, den.getIcon());
        assertTrue(((ViewGroup) tiles.getChildAt(0)).getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, configure.getVisibility());
        assertEquals(den.getMoodList().size(), Screens.group(root, R.id.zone_mood_bar_layout).getChildCount());
        // Position 0 with an empty name gives the zone the string group_name_basement, and this
        // zone becomes the selected one in place of Den.
        createZone(tiles, 0, "");
        assertEquals(activity.getString(R.string.group_name_basement), house.getSelectedZone().getName());
        assertEquals(2, house.getSortedZones().size());
        // Three tiles: one for each of the two zones, plus the add tile.
        assertEquals(3, tiles.getChildCount());

        Orb orb = MyShadeTest.orb(den, 33, "Lamp");
        Eclipse eclipse = new Eclipse();
        eclipse.setAddress(34);
        eclipse.setMac("00:00:00:00:00:34");
        den.addEclipse(eclipse);
        // Den is selected again because the zone created second replaced it as the selected zone.
        house.setSelectedZoneId(den.getZoneId());
        Screens.nav(activity, 0);
        // After navigating, the container's views are looked up again, so the device list below
        // comes from the screen now shown.
        root = activity.findViewById(R.id.fragment_container);

        // Rows: the orb's arrow is the third view of its inner row, the eclipse's the second.
        ViewGroup devices = Screens.group(root, R.id.zones_device_list);
        // Row 0 holds the orb and row 1 the eclipse, as the arrow indexes here and below assume.
        rename(arrow(devices, 0, 2), "Reading lamp");
        assertEquals("Reading lamp", orb.getName());
        assertNotNull(Screens.withText(devices, "Reading lamp"));
        rename(arrow(devices, 1, 1), "Door");
        assertEquals("Door", eclipse.getName());
        assertNotNull(Screens.withText(devices, "Door"));
    }

    private static void createZone(ViewGroup tiles, int icon, String name) {
        // The add tile is taken to be the last child of the list, after all zone tiles.
        Screens.click(tiles.getChildAt(tiles.getChildCount() - 1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.group_icon_spinner)).setSelection(icon);
        ((EditText) dialog.findViewById(R.id.group_name_edit)).setText(name);
        Screens.click(dialog.findViewById(R.id.group_creation_create));
    }

    private static View arrow(ViewGroup devices, int row, int index) {
        // Goes to the row at that index, then to its second child (the inner row), then to that
        // inner row's child at the given index.
        return ((ViewGroup) ((ViewGroup) devices.getChildAt(row)).getChildAt(1)).getChildAt(index);
    }

    private static void rename(View arrow, String name) {
        Screens.click(arrow);
        // The dialog is cast to AlertDialog so that getButton can reach the positive button, which
        // applies the name typed into dialog_name_edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_name_edit)).setText(name);
        Screens.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
