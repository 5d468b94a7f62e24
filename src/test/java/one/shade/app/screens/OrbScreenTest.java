package one.shade.app.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import one.shade.app.MainActivity;
import one.shade.app.OrbActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.BLEUtils;
import one.shade.app.control.Action;
import one.shade.app.control.ProvisionModel;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageDataUtil;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;
import one.shade.app.stubs.FakeShadeDevice;
import one.shade.app.stubs.FakeShadeDevice.Packet;
import one.shade.app.stubs.ShadeRig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orb screen of the second of two saved orbs, opened from its name on my shade: a mood picked
 * there reaches that lamp, it and a new name are saved; the placement panel opens and closes; once
 * destroyed, the screen leaves the event bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class OrbScreenTest {

    @Test
    public void orbScreen() {
        // Two orbs provisioned into one zone as the app does it, saved; the second is in range.
        ProvisionModel keys = new ProvisionModel();
        House house = new House();
        Zone zone = new Zone(keys.nextGroupId());
        house.addZone(zone);
        for (String name : new String[]{"Bedside", "Shelf"}) {
            Orb orb = new Orb();
            orb.setMac("C0:00:00:00:00:0" + zone.getOrbs().size());
            orb.setAddress(keys.nextDeviceId());
            orb.setName(name);
            zone.applyOn(orb);
        }
        ShadeRig.saveHouse(house, keys);
        int address = zone.getOrbs().get(1).getAddress();
        FakeShadeDevice device = FakeShadeDevice.orb("C0:00:00:00:00:01").provisioned(address, keys.getAuthKey()).inRange();
        MainActivity activity = ShadeRig.start();

        ShadeRig.textView(activity, "Shelf").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<OrbActivity> controller = Robolectric.buildActivity(OrbActivity.class, intent).setup();
        OrbActivity screen = controller.get();
        TextView title = screen.findViewById(R.id.orb_title);
        EditText edit = screen.findViewById(R.id.orb_title_edit);
        assertEquals("Shelf", title.getText().toString());
        Orb orb = SingletonHouse.getOrbFromAddress(address);

        // The fourth mood of the mood row (the last view the screen adds) goes to this lamp.
        ViewGroup frame = screen.findViewById(R.id.frame_layout);
        ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(3).performClick();
        ShadeRig.waitFor("mood index", () -> device.last(BLEUtils.OPCODE_MOOD_INDEX_SET) != null);
        Packet index = device.last(BLEUtils.OPCODE_MOOD_INDEX_SET);
        assertEquals(address, index.address);
        assertArrayEquals(new byte[]{3}, index.payload);
        assertEquals(3, orb.getMoodIndex());
        SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(3, StorageDataUtil.loadSaveFile(saved.getString(StorageUtil.STORED_MODEL_STRING, ""))
                .house.getOrbFromAddress(address).getOrbControl().getInternalMoodIndex());

        // Rename: the title turns into the edit field; Done stores the name and shows it.
        title.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        edit.setText("Nightstand");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
        assertEquals("Nightstand", title.getText().toString());
        assertEquals("Nightstand", StorageDataUtil.loadSaveFile(saved.getString(StorageUtil.STORED_MODEL_STRING, ""))
                .house.getOrbFromAddress(address).getName());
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

        // A destroyed screen no longer follows the orb's name.
        controller.destroy();
        Action.orbNameChange(orb, "Lamp");
        idle(0);
        assertEquals("Nightstand", title.getText().toString());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
