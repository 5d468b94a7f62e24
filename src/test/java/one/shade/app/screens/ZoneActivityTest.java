/*
 * Starts ZoneActivity with a "zone_id" extra pointing at Hall, the first of two zones in the
 * house, and checks that the screen shows Hall: its tile is selected, its orb is listed and its
 * mood bar is filled. It then destroys the screen and checks that a later connection event leaves
 * the screen's connected switch unchecked.
 */
package one.shade.app.screens;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import one.shade.app.R;
import one.shade.app.ZoneActivity;
import one.shade.app.control.Action;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: the zone screen, opened by its "zone_id" extra, shows that zone.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneActivityTest {

    @Test
    public void showsTheZoneOfItsExtra() {
        Screens.start();
        House house = SingletonHouse.getHouse();
        // Hall is added first, so the checks below expect its tile to be first in the big icon
        // list and Office's to be second.
        Zone hall = MyShadeTest.zone(house, 0xC000, "Hall");
        MyShadeTest.orb(hall, 33, "Lamp");
        MyShadeTest.zone(house, 0xC001, "Office");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class)
                .putExtra("zone_id", hall.getZoneId());
        // setup() runs the activity through create, start and resume, so its views exist when they
        // are looked up below.
        ActivityController<ZoneActivity> screen = Robolectric.buildActivity(ZoneActivity.class, intent).setup();
        ZoneActivity activity = screen.get();
        Screens.idle();

        ViewGroup tiles = activity.findViewById(R.id.zones_big_icon_list);
        assertTrue(((ViewGroup) tiles.getChildAt(0)).getChildAt(0).isSelected());
        assertFalse(((ViewGroup) tiles.getChildAt(1)).getChildAt(0).isSelected());
        View root = activity.findViewById(android.R.id.content);
        assertNotNull(Screens.withText(tiles, "Hall"));
        assertNotNull(Screens.withText(root.findViewById(R.id.zones_device_list), "Lamp"));
        // The mood bar should hold exactly one child view for each mood of Hall.
        assertEquals(hall.getMoodList().size(),
                ((ViewGroup) root.findViewById(R.id.zone_mood_bar_layout)).getChildCount());

        // Once the screen is destroyed, a connection event no longer reaches its switch.
        Switch connect = activity.findViewById(R.id.connected_switch);
        screen.pause().stop().destroy();
        Action.connectionStateChange(true);
        Screens.idle();
        assertFalse(connect.isChecked());
    }
}
