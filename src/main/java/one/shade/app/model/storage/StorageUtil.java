/*
 * Keeps the app's saved state in a single SharedPreferences entry of the activity given to
 * useActivity, which must happen before save or load. load decodes the stored string through
 * StorageDataUtil, installs the house in SingletonHouse and keeps the provision model in a static
 * field. It falls back to a new House and ProvisionModel when nothing usable is stored.
 * nextDeviceId and nextZoneId take an id from the provision model and save straight away, so each
 * issued id is persisted.
 */
package one.shade.app.model.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import one.shade.app.control.ProvisionModel;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;

public class StorageUtil {
    public static final String STORED_MODEL_STRING = "shade_model";

    private static Activity activity;
    private static ProvisionModel provisionModel;

    public static void useActivity(Activity activity) {
        StorageUtil.activity = activity;
    }

    public static void save() {
        House house = SingletonHouse.getHouse();
        ProvisionModel provisionModel = getProvisionModel();
        String saveString = StorageDataUtil.createSaveData(house, provisionModel);
        saveData(saveString, activity);
    }

    public static void load() {
        String inputString = loadData(activity);
        ParsedSaveFile parsedSaveFile = StorageDataUtil.loadSaveFile(inputString);
        apply(parsedSaveFile);
    }

    public static int nextDeviceId() {
        // load must have run first; otherwise provisionModel is null and this throws
        // NullPointerException.
        int id = provisionModel.nextDeviceId();
        save();
        return id;
    }

    public static ProvisionModel getProvisionModel() {
        return provisionModel;
    }

    public static byte[] getAuthKey() {
        return getProvisionModel().getAuthKey();
    }

    public static int nextZoneId() {
        int id = getProvisionModel().nextGroupId();
        save();
        return id;
    }

    /**
     * A null result means nothing was stored or the data could not be read, and both the house and
     * the provision model are reset together.
     */
    private static void apply(ParsedSaveFile parsedSaveFile) {
        if (parsedSaveFile == null) {
            applyDefaults();
            return;
        }
        applyHouse(parsedSaveFile.house);
        applyProvisionModel(parsedSaveFile.provisionModel);
    }


    private static void applyDefaults() {
        SingletonHouse.setHouse(new House());
        setProvisionModel(new ProvisionModel());
    }


    private static void applyHouse(House house) {
        if (house == null) {
            SingletonHouse.setHouse(new House());
        } else {
            SingletonHouse.setHouse(house);
        }
    }


    private static void applyProvisionModel(ProvisionModel provisionModel) {
        if (provisionModel == null) {
            setProvisionModel(new ProvisionModel());
        } else {
            setProvisionModel(provisionModel);
        }
    }

    private static void setProvisionModel(ProvisionModel provisionModel) {
        StorageUtil.provisionModel = provisionModel;
    }

    /**
     * A null string, as returned after a compression failure, skips the write and leaves the
     * previously stored value. editor.apply commits asynchronously.
     */
    private static void saveData(String string, @NonNull Activity activity) {
        if (string != null) {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(STORED_MODEL_STRING, string);
            editor.apply();
        }
    }

    /**
     * Activity.getPreferences is scoped to the activity's class, so the same activity class must
     * be used for both save and load.
     */
    @Nullable
    private static String loadData(@NonNull Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString(STORED_MODEL_STRING, null);
    }
}
