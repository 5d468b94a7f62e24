package one.shade.app.screens;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import one.shade.app.MainActivity;
import one.shade.app.MoodEditActivity;
import one.shade.app.R;
import one.shade.app.control.Action;
import one.shade.app.fragments.MoodsFragment;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Zone settings as a user runs them: pick a zone, rename it, change its icon, open one of its
 * moods in the editor and come back to the moods screen after "new mood", delete an empty zone.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneSettingsTest {
    private MainActivity main;

    @Before
    public void start() {
        main = Screens.start();
    }

    @Test
    public void zoneSettings() {
        House house = SingletonHouse.getHouse();
        Zone empty = new Zone(StorageUtil.nextZoneId());
        empty.setName("Attic");
        house.addZone(empty);
        Zone lit = new Zone(StorageUtil.nextZoneId());
        lit.setName("Hall");
        house.addZone(lit);
        Orb orb = new Orb();
        orb.setMac("00:11:22:33:44:55");
        lit.addOrb(orb);
        main.findViewById(R.id.nav_house_settings).performClick();
        Screens.idle();
        Switch firstSwitch = main.findViewById(R.id.connected_switch);

        // The last added zone is shown; it holds an orb, so it offers no delete.
        EditText name = main.findViewById(R.id.group_name_edit);
        assertEquals("Hall", name.getText().toString());
        assertEquals(ViewGroup.GONE, main.findViewById(R.id.zone_delete_button).getVisibility());

        // Pick the empty zone, rename it and change its icon.
        ViewGroup tiles = main.findViewById(R.id.zones_small_icon_list);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        Screens.idle();
        assertTrue(((ViewGroup) tiles.getChildAt(0)).getChildAt(0).isSelected());
        assertEquals("Attic", name.getText().toString());
        assertEquals(ViewGroup.VISIBLE, main.findViewById(R.id.zone_delete_button).getVisibility());
        name.setText("Cellar");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.idle();
        assertEquals("Cellar", empty.getName());
        assertEquals("Cellar", ((TextView) ((ViewGroup) tiles.getChildAt(0)).getChildAt(1)).getText().toString());
        ((Spinner) main.findViewById(R.id.group_icon_spinner)).setSelection(7);
        Screens.idle();
        assertEquals(IconZone.KITCHEN, empty.getIcon());

        // A zone mood opens the editor for result; its "new mood" brings the moods screen.
        int moods = house.getHouseMoods().size();
        ((ViewGroup) main.findViewById(R.id.zone_mood_bar_layout)).getChildAt(2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("mood_index", -1));
        MoodEditActivity editor = Robolectric.buildActivity(MoodEditActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.mood_right_button).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Screens.idle();
        assertEquals(moods + 1, house.getHouseMoods().size());
        assertEquals(moods, house.getHouseMoods().get(moods).getMoodIndex());
        assertEquals(2, empty.getMood(2).getMoodIndex());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MoodsFragment);
        assertEquals(moods + 1, ((ViewGroup) main.findViewById(R.id.mood_bar_layout)).getChildCount());

        // Back in the zone settings, the empty zone is deleted.
        main.findViewById(R.id.nav_house_settings).performClick();
        Screens.idle();
        main.findViewById(R.id.zone_delete_button).performClick();
        Screens.idle();
        assertNull(house.getZone(empty.getZoneId()));
        assertEquals("Hall", ((EditText) main.findViewById(R.id.group_name_edit)).getText().toString());
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.zones_small_icon_list)).getChildCount());

        // The first settings screen, replaced since, no longer hears connection events.
        Action.connectionStateChange(true);
        Screens.idle();
        assertFalse(firstSwitch.isChecked());
    }

}
