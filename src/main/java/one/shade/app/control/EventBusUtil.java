/*
 * Connects Android widgets to the model through Action. Each listener setup subscribes to one
 * ModelChange, reacts only when the published object is the same instance the widget shows, and
 * hands the view update to the activity's UI thread. This hand-off is needed because publish runs
 * listeners on whichever thread called Action, including network-originated calls. The setter
 * helpers work the other way, turning switch clicks into Action calls with GUI origin.
 */
package one.shade.app.control;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.Switch;
import android.widget.TextView;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

/**
 * The listener setups return the listener, so a screen can remove it with
 * Action.removeModelListener when it is destroyed.
 */
public class EventBusUtil {

    public static IModelListener setupOrbNameChangeListener(TextView nameView, Orb orb, Activity activity) {
        // Matching uses identity (==), not equals. The cast holds because Action publishes
        // ORB_NAME only with an Orb. The name is read from the orb when the UI thread runs, so the
        // view shows the latest value.
        return Action.addModelListener(ModelChange.ORB_NAME, (changeType, orbChanged, changeOrigin) -> {
            if (changeType == ModelChange.ORB_NAME)
                if (orb == (Orb) orbChanged)
                    activity.runOnUiThread(() -> nameView.setText(orb.getName()));
        });
    }

    public static IModelListener setupZoneNameChangeListener(TextView nameView, Zone zone, Activity
            activity) {
        return Action.addModelListener(ModelChange.ZONE_NAME, (changeType, zoneChanged, changeOrigin) -> {
            if (changeType == ModelChange.ZONE_NAME)
                if (zone == (Zone) zoneChanged)
                    activity.runOnUiThread(() -> nameView.setText(zone.getName()));
        });
    }

    public static IModelListener setupHouseNameChangeListener(TextView nameView, House house, Activity
            activity) {
        return Action.addModelListener(ModelChange.HOUSE_NAME, (changeType, houseChanged, changeOrigin) -> {
            if (changeType == ModelChange.HOUSE_NAME)
                if (house == (House) houseChanged)
                    activity.runOnUiThread(() -> nameView.setText(house.getHouseName()));
        });
    }

    public static IModelListener setupOrbPowerChangeListener(Switch statusView, Orb orb,
            Activity activity) {
        // This pairs with setupOrbPowerSetter: a click changes the orb, and the resulting event
        // sets the switch to the value it already shows.
        return Action.addModelListener(ModelChange.ORB_POWER_SET, (changeType, orbChanged, changeOrigin) -> {
            if (changeType == ModelChange.ORB_POWER_SET)
                if (orb == (Orb) orbChanged)
                    activity.runOnUiThread(() -> statusView.setChecked(orb.getPower()));
        });
    }

    public static void setupOrbPowerSetter(@NonNull Switch statusView, Orb orb) {
        // isChecked is read after the click has toggled the switch, so it is the new desired
        // state. Nothing is returned because this listener lives on the view, not on the bus.
        statusView.setOnClickListener(view -> {
            /* We only care if the event came from the orbs' power toggle switch */
            if (statusView == view)
                Action.orbPowerSet(orb, statusView.isChecked(), EventOrigin.GUI);
        });
    }

    public static void orbFeatureSet(@NonNull Switch toggle, Orb orb,
            Feature feature) {
        // Same pattern as the power setter: the toggle's new checked state becomes the feature's
        // state.
        toggle.setOnClickListener(view -> {
            if (toggle == view)
                Action.orbFeatureSet(orb, feature, toggle.isChecked(), EventOrigin.GUI);
        });
    }
}
