package one.shade.app.screens;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import one.shade.app.MoodEditActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Wheel;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.view.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mood editor in its three modes: the wheel and a slider change the mood, save keeps it (on
 * the next orb too), reset takes the zone's mood back, new mood adds a house mood; without a
 * known call type the editor closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MoodEditTest {

    @Before
    public void start() {
        Screens.start();
    }

    @Test
    public void moodEditor() {
        House house = SingletonHouse.getHouse();
        Zone zone = new Zone(StorageUtil.nextZoneId());
        zone.setName("Hall");
        house.addZone(zone);
        Orb orb = new Orb();
        orb.setMac("00:11:22:33:44:55");
        orb.setAddress(StorageUtil.nextDeviceId());
        orb.setName("Lamp");
        zone.addOrb(orb);
        Orb shelf = new Orb();
        shelf.setMac("00:11:22:33:44:56");
        shelf.setAddress(StorageUtil.nextDeviceId());
        shelf.setName("Shelf");
        zone.addOrb(shelf);

        // As on a phone, an activity that finishes in onCreate is never shown.
        assertTrue(Robolectric.buildActivity(MoodEditActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MoodEditActivity.class, new Intent().putExtra("call_type", 7))
                .create().get().isFinishing());

        // Orb: the wheel's top bar changes the orb's mood; save keeps it and closes.
        MoodEditActivity editor = open(new Intent().putExtra("call_type", 1)
                .putExtra("orb_id", orb.getAddress()).putExtra("mood_index", 3));
        assertEquals("Lamp", ((TextView) editor.findViewById(R.id.activity_title)).getText().toString());
        Mood mood = orb.getMood(3);
        touchWheel(editor, 300);
        editor.findViewById(R.id.mood_left_button).performClick();
        assertTrue(editor.isFinishing());
        assertNotEquals(zone.getMood(3).getTopWarm(), mood.getTopWarm());

        // Reset gives the orb the zone's mood again and shows that on the wheel.
        editor = open(new Intent().putExtra("call_type", 1)
                .putExtra("orb_id", orb.getAddress()).putExtra("mood_index", 3));
        editor.findViewById(R.id.mood_right_button).performClick();
        assertEquals(zone.getMood(3).getTopWarm(), mood.getTopWarm());
        assertEquals(new Wheel(zone.getMood(3)).calculateMood().getTopWarm(), shown(editor).getTopWarm());

        // ">" to the next orb, which holds the zone's mood object as after a load: save changes
        // that orb's own mood and leaves the zone's as it was.
        editor = open(new Intent().putExtra("call_type", 1)
                .putExtra("orb_id", orb.getAddress()).putExtra("mood_index", 3));
        editor.findViewById(R.id.mood_right_nav_button).performClick();
        int zoneTopWarm = zone.getCurrentMood().getTopWarm();
        int shelfTopWarm = shelf.getMood(shelf.getMoodIndex()).getTopWarm();
        touchWheel(editor, 300);
        editor.findViewById(R.id.mood_left_button).performClick();
        assertNotEquals(shelfTopWarm, shelf.getMood(shelf.getMoodIndex()).getTopWarm());
        assertEquals(zoneTopWarm, zone.getCurrentMood().getTopWarm());

        // Opened on a mood index no mood of the orb has: a tap on a mood selects it.
        editor = open(new Intent().putExtra("call_type", 1)
                .putExtra("orb_id", orb.getAddress()).putExtra("mood_index", orb.getMoodList().size()));
        ViewGroup orbBar = editor.findViewById(R.id.mood_bar_layout);
        orbBar.getChildAt(1).performClick();
        assertTrue(orbBar.getChildAt(1).isSelected());
        assertEquals(1, orb.getMoodIndex());

        // Two fingers: the second drags the bottom bar while the first holds the top bar.
        WheelView kelvin = editor.findViewById(R.id.slider);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {ring(kelvin, 300), ring(kelvin, 60)};
        send(kelvin, MotionEvent.ACTION_DOWN, at[0].x, at[0].y);
        long now = SystemClock.uptimeMillis();
        kelvin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[1] = ring(kelvin, 120);
        kelvin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(Math.toRadians(120), kelvin.getModel().getBottomAngle(), 0.01);

        // Zone: another mood from the bar, the top slider's minus, save; the orb gets it too.
        editor = open(new Intent().putExtra("call_type", 2)
                .putExtra("zone_id", zone.getZoneId()).putExtra("mood_index", 1));
        ViewGroup bar = editor.findViewById(R.id.mood_bar_layout);
        assertTrue(bar.getChildAt(1).isSelected());
        bar.getChildAt(4).performClick();
        assertTrue(bar.getChildAt(4).isSelected());
        assertEquals(4, zone.getMoodIndex());
        int topWarm = zone.getMood(4).getTopWarm();
        View slider = editor.findViewById(R.id.kelvinTopIntensitySlider);
        tap(slider, 2, slider.getHeight() / 2f);
        editor.findViewById(R.id.mood_left_button).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(zone.getMood(4).getTopWarm() < topWarm);
        assertEquals(zone.getMood(4).getTopWarm(), orb.getMood(4).getTopWarm());

        // House template: the centre switches to the colour ring; save keeps the screen open and
        // the saved colour is what the editor shows next time; new mood adds a house mood.
        List<Mood> moods = house.getHouseMoods();
        Mood dinner = moods.get(2);
        editor = open(new Intent().putExtra("call_type", 3).putExtra("mood_index", 2));
        assertEquals("Edit mood", ((TextView) editor.findViewById(R.id.activity_title)).getText().toString());
        View wheel = editor.findViewById(R.id.slider);
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.colorSeekbarLayout).getVisibility());
        int red = dinner.getMidRed();
        touchWheel(editor, 120);
        editor.findViewById(R.id.mood_left_button).performClick();
        assertFalse(editor.isFinishing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertNotEquals(red, dinner.getMidRed());
        editor = open(new Intent().putExtra("call_type", 3).putExtra("mood_index", 2));
        assertEquals(dinner.getMidRed(), shown(editor).getMidRed());
        assertEquals(dinner.getMidBlue(), shown(editor).getMidBlue());
        int count = moods.size();
        editor.findViewById(R.id.mood_right_button).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(count + 1, moods.size());
    }

    private static MoodEditActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MoodEditActivity.class);
        MoodEditActivity activity = Robolectric.buildActivity(MoodEditActivity.class, intent).setup().get();
        Screens.idle();
        return activity;
    }

    /** What the wheel shows, as a mood. */
    private static Mood shown(MoodEditActivity editor) {
        return ((WheelView) editor.findViewById(R.id.slider)).getModel().calculateMood();
    }

    /** Puts a finger on the wheel's ring at the given angle (clockwise from 3 o'clock) and moves it. */
    private static void touchWheel(MoodEditActivity editor, double degrees) {
        View wheel = editor.findViewById(R.id.slider);
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 16 * wheel.getResources().getDisplayMetrics().density;
        float x = wheel.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(degrees));
        float y = wheel.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        send(wheel, MotionEvent.ACTION_DOWN, x, y);
        send(wheel, MotionEvent.ACTION_MOVE, x + 1, y);
        send(wheel, MotionEvent.ACTION_UP, x + 1, y);
    }

    /** A finger on the wheel's ring at the given angle. */
    private static MotionEvent.PointerCoords ring(View wheel, double degrees) {
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 16 * wheel.getResources().getDisplayMetrics().density;
        at.x = wheel.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(degrees));
        at.y = wheel.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        return at;
    }

    private static void tap(View view, float x, float y) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        send(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
