package one.shade.app.screens;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.view.ZoneVisualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 2, drag and drop on my shade: an orb onto another zone's tile, an eclipse onto the add tile
 * (a new zone), a house mood from the configure panel onto the mood bar and the last zone mood
 * back onto the panel. Robolectric has no drag surface, so after the long press the test hands
 * the drag events, with what the long press gives startDrag, to the views' listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class DragTest {

    @Test
    public void dragDevicesAndMoods() throws Exception {
        MainActivity activity = Screens.start();
        House house = SingletonHouse.getHouse();
        Zone office = MyShadeTest.zone(house, 0xC000, "Office");
        Zone hall = MyShadeTest.zone(house, 0xC001, "Hall");
        Orb orb = MyShadeTest.orb(hall, 33, "Lamp");
        Eclipse eclipse = new Eclipse();
        eclipse.setAddress(34);
        eclipse.setMac("00:00:00:00:00:34");
        eclipse.setName("Door");
        hall.addEclipse(eclipse);
        Screens.nav(activity, 0);
        View root = activity.findViewById(R.id.fragment_container);
        ViewGroup tiles = Screens.group(root, R.id.zones_big_icon_list);
        ViewGroup devices = Screens.group(root, R.id.zones_device_list);

        View officeTile = ((ViewGroup) tiles.getChildAt(0)).getChildAt(0);
        assertTrue(((ViewGroup) devices.getChildAt(0)).getChildAt(0).performLongClick());
        dragAndDrop(officeTile, orb);
        assertEquals(office, orb.getZone());
        assertNull(Screens.withText(devices, "Lamp"));
        assertNotNull(Screens.withText(tiles.getChildAt(0), "1 product"));

        assertTrue(((ViewGroup) devices.getChildAt(0)).getChildAt(0).performLongClick());
        dragAndDrop(tiles.getChildAt(2), eclipse);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name_edit)).setText("Porch");
        Screens.click(dialog.findViewById(R.id.group_creation_create));
        assertEquals("Porch", eclipse.getZone().getName());
        assertNull(Screens.withText(devices, "Door"));
        assertNotNull(Screens.withText(tiles, "Porch"));

        // Configure moods: the panel lists the house moods; one dragged onto the bar joins the zone.
        Screens.click(root.findViewById(R.id.zone_configure_moods_closed));
        View open = root.findViewById(R.id.zone_configure_moods_open);
        assertEquals(View.VISIBLE, open.getVisibility());
        ViewGroup panel = Screens.group(root, R.id.zone_configure_moods_layout);
        assertEquals(3, panel.getChildCount());
        ViewGroup moods = Screens.group(root, R.id.zone_mood_bar_layout);
        Mood party = house.getHouseMoods().get(7);
        assertTrue(((ViewGroup) panel.getChildAt(1)).getChildAt(2).performLongClick());
        dragAndDrop(moods, moodDrag(activity, party, true));
        assertEquals(7, hall.getMoodList().size());
        assertEquals(party.getIcon(), hall.getLastMood().getIcon());
        assertEquals(7, moods.getChildCount());

        assertTrue(moods.getChildAt(6).performLongClick());
        dragAndDrop(open, moodDrag(activity, hall.getLastMood(), false));
        assertEquals(6, hall.getMoodList().size());
        assertEquals(6, moods.getChildCount());
    }

    private static void dragAndDrop(View target, Object localState) {
        Screens.drag(target, DragEvent.ACTION_DRAG_STARTED, localState);
        Screens.drag(target, DragEvent.ACTION_DROP, localState);
        Screens.drag(target, DragEvent.ACTION_DRAG_ENDED, localState);
    }

    /** The local state my shade's long press gives a mood drag (a ZoneVisualizer.MoodDrag). */
    private static Object moodDrag(MainActivity activity, Mood mood, boolean template) throws Exception {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Object visualizer = ReflectionHelpers.getField(fragment, "zoneVisualizer");
        return ReflectionHelpers.callConstructor(Class.forName(ZoneVisualizer.class.getName() + "$MoodDrag"),
                ClassParameter.from(ZoneVisualizer.class, visualizer),
                ClassParameter.from(Mood.class, mood), ClassParameter.from(boolean.class, template));
    }
}
