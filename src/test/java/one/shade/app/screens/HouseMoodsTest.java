package one.shade.app.screens;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import one.shade.app.MainActivity;
import one.shade.app.MoodEditActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.Mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * House moods: select a mood, rename it, change its icon, open it in the editor, delete it and
 * reset the list to the factory moods.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseMoodsTest {
    private MainActivity main;

    @Before
    public void start() {
        main = Screens.start();
    }

    @Test
    public void houseMoods() {
        List<Mood> moods = SingletonHouse.getHouse().getHouseMoods();
        main.findViewById(R.id.nav_moods).performClick();
        Screens.idle();
        ViewGroup bar = main.findViewById(R.id.mood_bar_layout);
        EditText name = main.findViewById(R.id.moods_name_edit);
        Spinner icon = main.findViewById(R.id.mood_icon_spinner);
        assertEquals(14, bar.getChildCount());
        assertTrue(bar.getChildAt(0).isSelected());
        assertEquals("Night", name.getText().toString());

        // Select the fourth mood ("Read"), rename it and give it the sun icon.
        Mood read = moods.get(3);
        bar.getChildAt(3).performClick();
        assertTrue(bar.getChildAt(3).isSelected());
        assertFalse(bar.getChildAt(0).isSelected());
        assertEquals("Read", name.getText().toString());
        assertEquals(1, icon.getSelectedItemPosition());
        name.setText("Study");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Study", read.getName());
        icon.setSelection(13);
        Screens.idle();
        assertEquals(IconMood.SUN, read.getIcon());

        // Modify opens the editor on this mood in house mode.
        main.findViewById(R.id.house_modify_mood).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MoodEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("call_type", -1));
        assertEquals(3, started.getIntExtra("mood_index", -1));

        // Delete drops it; the next mood takes its place and is selected.
        main.findViewById(R.id.house_delete_mood).performClick();
        assertEquals(13, moods.size());
        assertFalse(moods.contains(read));
        assertEquals(13, bar.getChildCount());
        assertTrue(bar.getChildAt(3).isSelected());
        assertEquals(moods.get(3).getName(), name.getText().toString());

        // Factory reset brings the fourteen default moods back.
        main.findViewById(R.id.house_factory_reset).performClick();
        assertEquals(14, moods.size());
        assertEquals(14, bar.getChildCount());
        assertEquals("Read", moods.get(3).getName());

        // With the last mood deleted the one before it is selected; the only one left is kept.
        bar.getChildAt(13).performClick();
        main.findViewById(R.id.house_delete_mood).performClick();
        assertTrue(bar.getChildAt(12).isSelected());
        bar.getChildAt(0).performClick();
        for (int i = 0; i < 13; i++) main.findViewById(R.id.house_delete_mood).performClick();
        assertEquals(1, moods.size());
        assertEquals("Cannot delete all moods", ShadowToast.getTextOfLatestToast());
    }

}
