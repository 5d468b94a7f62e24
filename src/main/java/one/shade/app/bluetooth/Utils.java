package one.shade.app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

/**
 * Permission, Bluetooth and location checks for scanning.
 */
public class Utils {
    /**
     * Flag in the default shared preferences. When it is absent, location counts as required from
     * Marshmallow on.
     */
    private static final String PREFS_LOCATION_REQUIRED = "location_required";

    /**
     * BLEControl asks for coarse location, so that is the permission checked.
     */
    public static boolean isLocationPermissionsGranted(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * False when the phone has no Bluetooth adapter.
     */
    public static boolean isBleEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Below Marshmallow scanning does not depend on location, so this is always true there.
     */
    public static boolean isLocationEnabled(final Context context) {
        if (isMarshmallowOrAbove()) {
            final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
        return true;
    }

    /**
     * True on Marshmallow and above until markLocationNotRequired is called, which BLEControl
     * does once a scan result arrives while location is off.
     */
    public static boolean isLocationRequired(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_LOCATION_REQUIRED, isMarshmallowOrAbove());
    }

    /**
     * Kept in the default shared preferences, so it lasts across restarts.
     */
    public static void markLocationNotRequired(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFS_LOCATION_REQUIRED, false).apply();
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
