package one.shade.app.screens;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import one.shade.app.OrbActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orb screen found by the orb's guid: rename it from the title, open and close the placement
 * panel.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbScreenTest {

    @Before
    public void start() {
        Screens.start();
    }

    @Test
    public void orbScreen() {
        Zone zone = new Zone(StorageUtil.nextZoneId());
        SingletonHouse.getHouse().addZone(zone);
        Orb orb = new Orb();
        orb.setMac("00:11:22:33:44:55");
        orb.setGuid(4711L);
        orb.setName("Lamp");
        zone.addOrb(orb);
        OrbActivity screen = Robolectric.buildActivity(OrbActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrbActivity.class).putExtra("orb_id", 4711L)).setup().get();
        TextView title = screen.findViewById(R.id.orb_title);
        EditText edit = screen.findViewById(R.id.orb_title_edit);
        assertEquals("Lamp", title.getText().toString());

        // Rename: the title turns into the edit field; Done stores the name and shows it.
        title.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        edit.setText("Desk");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
        assertEquals("Desk", orb.getName());
        assertEquals("Desk", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, edit.getVisibility());

        // The placement panel opens on its title and closes on it again.
        View container = screen.findViewById(R.id.orb_lamp_type_container);
        View text = screen.findViewById(R.id.orb_lamp_type_text);
        screen.findViewById(R.id.orb_lamp_type_title).performClick();
        idle(400);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.INVISIBLE, text.getVisibility());
        screen.findViewById(R.id.orb_lamp_type_title).performClick();
        idle(400);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
