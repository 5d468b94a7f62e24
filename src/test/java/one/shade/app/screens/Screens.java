package one.shade.app.screens;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import one.shade.app.MainActivity;
import one.shade.app.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the screen tests: starts the launcher as a phone would (location granted, Bluetooth
 * on, so BLE control opens no settings screen) and does what a user does on a screen.
 */
final class Screens {

    private Screens() {
    }

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a view; a drawer it opens or closes is run to its end (the drawer slides as it is
     * drawn, and nothing draws here, so its frames are played).
     */
    static void click(View view) {
        view.performClick();
        idle();
        DrawerLayout drawer = view.getRootView().findViewById(R.id.drawer_layout);
        for (int frame = 0; drawer != null && frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Opens a screen from the drawer; 0 my shade, 1 add product, 2 house settings, 3 moods, 4 access, 5 about. */
    static void nav(MainActivity activity, int index) {
        int[] ids = {R.id.nav_my_shade, R.id.nav_add_product, R.id.nav_house_settings,
                R.id.nav_moods, R.id.nav_access, R.id.nav_about};
        click(activity.findViewById(ids[index]));
    }

    static ViewGroup group(View root, int id) {
        return root.findViewById(id);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The first view under root whose text is the given one, or null. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(text(root))) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands a drag event, carrying what the dragged view gave startDrag, to a view's listener. */
    static boolean drag(View target, int action, Object localState) {
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", localState);
        boolean result = target.dispatchDragEvent(event);
        idle();
        return result;
    }
}
