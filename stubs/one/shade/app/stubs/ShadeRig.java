package one.shade.app.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.control.ProvisionModel;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageDataUtil;
import one.shade.app.model.storage.StorageUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the device stand-in: sets the phone up as a user's would be (Bluetooth on,
 * location on and granted), starts MainActivity, and runs the main looper and clock while the
 * app's own threads sleep in real time; while it runs, a firmware transfer the app starts is
 * played by FakeShadeDevice.
 */
public final class ShadeRig {
    private static final int STEP_MS = 10;
    private static final int TIMEOUT_MS = 45000;

    private ShadeRig() {
    }

    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public static MainActivity start() {
        phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(100);
        return activity;
    }

    /** Stores a house and its keys where MainActivity loads them from; call before start. */
    public static void saveHouse(House house, ProvisionModel keys) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(StorageUtil.STORED_MODEL_STRING, StorageDataUtil.createSaveData(house, keys)).commit();
    }

    /**
     * A saved house with one zone holding one orb, the lamp's stand-in provisioned with the
     * house's keys and in range. Call before start.
     */
    public static FakeShadeDevice knownLamp(String mac, String name) {
        ProvisionModel keys = new ProvisionModel();
        House house = new House();
        Zone zone = new Zone(keys.nextGroupId());
        Orb lamp = new Orb();
        lamp.setMac(mac);
        lamp.setAddress(keys.nextDeviceId());
        lamp.setName(name);
        zone.applyOn(lamp);
        house.addZone(zone);
        saveHouse(house, keys);
        return FakeShadeDevice.orb(mac).provisioned(lamp.getAddress(), keys.getAuthKey()).inRange();
    }

    public static void pump(int ms) {
        for (int i = 0; i < ms; i += STEP_MS) {
            step();
        }
    }

    public static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < TIMEOUT_MS; i += STEP_MS) {
            if (done.getAsBoolean()) return;
            step();
        }
        fail("Timed out waiting for " + what);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump(50);
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The visible text view showing exactly this text; fails when there is none. */
    public static TextView textView(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        for (TextView view : found) {
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("No text " + text);
    }

    /** The texts of the visible text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }

    private static void collect(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        FakeShadeDevice.serveDfu(RuntimeEnvironment.getApplication());
    }
}
