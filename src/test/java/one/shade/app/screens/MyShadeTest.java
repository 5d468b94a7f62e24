/*
 * Builds two zones with one orb each in the live house model, opens my shade from the drawer and
 * drives it through the Screens helpers, checking both the views and the model objects each click
 * changes. The zone and orb helpers are static and package-visible; the zone helper registers its
 * zone in the house before returning it, so two calls give two tiles beside the add tile.
 */
package one.shade.app.screens;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.shade.app.MainActivity;
import one.shade.app.MoodEditActivity;
import one.shade.app.OrbActivity;
import one.shade.app.R;
import one.shade.app.control.Action;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, the controls of my shade: zone tiles, zone moods, an orb row's switch, its mood icon
 * (mood editor) and its name (orb screen).
 */
@RunWith(RobolectricTestRunner.class)
public class MyShadeTest {

    @Test
    public void zoneMoodAndOrbRow() {
        MainActivity activity = Screens.start();
        House house = SingletonHouse.getHouse();
        Zone kitchen = zone(house, 0xC000, "Kitchen");
        Orb desk = orb(kitchen, 33, "Desk");
        // Office is made after Kitchen, so my shade opens on Office: its Floor row is listed and
        // the Kitchen tile starts unselected.
        Orb floor = orb(zone(house, 0xC001, "Office"), 34, "Floor");
        Screens.nav(activity, 0);
        View root = activity.findViewById(R.id.fragment_container);
        ViewGroup devices = Screens.group(root, R.id.zones_device_list);

        // Two tiles and the add tile; the last zone made is selected.
        ViewGroup tiles = Screens.group(root, R.id.zones_big_icon_list);
        assertEquals(3, tiles.getChildCount());
        // Each tile sits inside a wrapper view, so the view that takes the click and the selected
        // state is the wrapper's first child.
        View kitchenTile = ((ViewGroup) tiles.getChildAt(0)).getChildAt(0);
        assertFalse(kitchenTile.isSelected());
        assertNotNull(Screens.withText(devices, "Floor"));
        Screens.click(kitchenTile);
        assertTrue(kitchenTile.isSelected());
        assertEquals(kitchen, house.getSelectedZone());
        assertNotNull(Screens.withText(devices, "Desk"));
        assertNull(Screens.withText(devices, "Floor"));

        ViewGroup moods = Screens.group(root, R.id.zone_mood_bar_layout);
        assertEquals(kitchen.getMoodList().size(), moods.getChildCount());
        // Picking mood 2 on the zone bar sets the index on the zone and on its orb alike, which is
        // why the editor intent below carries mood_index 2.
        Screens.click(moods.getChildAt(2));
        assertEquals(2, kitchen.getMoodIndex());
        assertEquals(2, desk.getMoodIndex());
        assertTrue(moods.getChildAt(2).isSelected());
        assertFalse(moods.getChildAt(0).isSelected());

        // A row: background (switch), then mood icon, name and arrow.
        ViewGroup row = (ViewGroup) devices.getChildAt(0);
        // Row child 0 is the background that toggles power; child 1 holds the mood icon at index 0
        // and the name at index 1.
        ViewGroup inner = (ViewGroup) row.getChildAt(1);
        boolean power = desk.getPower();
        Screens.click(row.getChildAt(0));
        assertEquals(!power, desk.getPower());
        // After the toggle the mood icon's selected state follows the orb's new power.
        assertEquals(desk.getPower(), inner.getChildAt(0).isSelected());

        Screens.click(inner.getChildAt(0));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoodEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("call_type", 0));
        assertEquals(33, editor.getIntExtra("orb_id", 0));
        assertEquals(2, editor.getIntExtra("mood_index", 0));

        Screens.click(inner.getChildAt(1));
        Intent orbScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrbActivity.class.getName(), orbScreen.getComponent().getClassName());
        OrbActivity orbActivity = Robolectric.buildActivity(OrbActivity.class, orbScreen).setup().get();
        assertEquals("Desk", Screens.text(orbActivity.findViewById(R.id.orb_title)));

        // An orb moved to the kitchen rebuilds my shade once: no tile, mood or row is doubled.
        Action.orbZoneChange(floor, kitchen);
        // Idle runs whatever the move queued on the main looper before anything is counted; two
        // rows means Desk plus the moved Floor, with nothing listed twice.
        Screens.idle();
        assertEquals(3, tiles.getChildCount());
        assertEquals(kitchen.getMoodList().size(), moods.getChildCount());
        assertEquals(2, devices.getChildCount());
    }

    static Zone zone(House house, int id, String name) {
        Zone zone = new Zone(id);
        zone.setName(name);
        house.addZone(zone);
        return zone;
    }

    static Orb orb(Zone zone, int address, String name) {
        Orb orb = new Orb();
        orb.setAddress(address);
        // The MAC ends in the address as decimal text, so address 33 gives 00:00:00:00:00:33 and
        // orbs with different addresses get different MACs.
        orb.setMac("00:00:00:00:00:" + address);
        orb.setName(name);
        // The test relies on applyOn placing the orb in the zone, since the kitchen's list shows
        // Desk once Kitchen is selected.
        zone.applyOn(orb);
        return orb;
    }
}
