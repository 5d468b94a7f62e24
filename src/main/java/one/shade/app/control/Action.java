/*
 * Applies changes to the shared house model and announces each one on the event bus held by
 * SingletonHouse. Most methods first change a zone, orb, house or feature and then publish a
 * ModelChange carrying the changed object and an EventOrigin, so listeners read state that is
 * already updated. EventBus.publish calls each subscriber in turn on the calling thread, so an
 * Action call returns only after every listener for that change has run. Listeners are registered
 * per ModelChange and removed by passing the same callback object again.
 */
package one.shade.app.control;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import one.shade.app.model.OrbFeaturePair;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Feature;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Wheel;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.net.DatagramStatus;

/*
    Central control point for model changes.

    In order to use the bus, listen to it when you want updates:
    register with addModelListener for a single change type (or call addAllModelListener
    with a lambda or class to get every change type) and fill it with the code to run on event.
    To unsubscribe, call removeModelListener with the same change type and listener.
    When taking an action, use the matching Action function so the model is updated and
    the event is published.

 */
@SuppressWarnings("unused")
public class Action {

    /**
     * Returns the callback it was given so the caller can keep it for removeModelListener. The bus
     * keeps a set per type, so subscribing the same callback twice to one type leaves a single
     * entry.
     */
    public static IModelListener addModelListener(ModelChange listenerType, IModelListener listenerCallback) {
        SingletonHouse.getEventBus()
                .subscribe(listenerType, listenerCallback);

        return listenerCallback;
    }

    public static void removeModelListener(ModelChange listenerType, IModelListener listenerCallback) {
        SingletonHouse.getEventBus()
                .unsubscribe(listenerType, listenerCallback);
    }

    /**
     * Nothing is stored in the model here; the Boolean is only published, so a listener that needs
     * the connection state must keep the last value it saw.
     */
    public static void connectionStateChange(boolean isConnected) {
        sendEvent(ModelChange.CONNECTION_CHANGE, isConnected, EventOrigin.GUI);
    }

    public static void zoneNameChange(@NonNull Zone zone, @Nullable String newZoneName) {

        if (newZoneName == null) return;

        // Only a real change is stored and published: a null name returns early, and renaming
        // "Kitchen" to "Kitchen" sends no ZONE_NAME event.
        if (! zone.getName().equals(newZoneName)) {
            zone.setName(newZoneName);
            sendEvent(ModelChange.ZONE_NAME, zone, EventOrigin.GUI);
        }
    }

    public static void orbNameChange(@NonNull Orb orb, @Nullable String newOrbName) {

        if (newOrbName == null) return;

        // Same rule as for zones: a null or unchanged name publishes no ORB_NAME event.
        if (! orb.getName().equals(newOrbName)) {
            orb.setName(newOrbName);
            sendEvent(ModelChange.ORB_NAME, orb, EventOrigin.GUI);
        }
    }

    public static void houseNameChange(@NonNull House house, @Nullable String newHouseName) {

        if (newHouseName == null)
            return;

        if (! house.getHouseName().equals(newHouseName)) {

            house.setHouseName(newHouseName);
            sendEvent(ModelChange.HOUSE_NAME, house, EventOrigin.GUI);
        }
    }

    public static void orbPowerSet(@NonNull Orb orb, boolean newPowerMode, EventOrigin originType) {

        // Comparing first means a switch that reports the state the orb already has publishes
        // nothing. The caller's origin is passed through so listeners can tell network updates
        // from GUI ones.
        if (orb.getPower() != newPowerMode) {
            orb.setPower(newPowerMode);
            sendEvent(ModelChange.ORB_POWER_SET, orb, originType);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void orbFeatureSet(Orb orb, @NonNull Feature feature, boolean newState,
            EventOrigin originType) {
        // The state lives in the feature. The orb is only paired with it so FEATURE_CHANGE
        // listeners know which orb the feature belongs to.
        if (feature.isEnabled() != newState) {
            if (newState)
                feature.enable();
            else
                feature.disable();
            OrbFeaturePair orbFeaturePair = new OrbFeaturePair(orb, feature);
            sendEvent(ModelChange.FEATURE_CHANGE, orbFeaturePair, originType);
        }
    }

    public static void createNewZone(String zoneName) {
        final House house = SingletonHouse.getHouse();
        // The new zone id comes from the provisioning model, as for every other new zone.
        final Zone newZone = new Zone(StorageUtil.nextZoneId());

        newZone.setName(zoneName);
        house.addZone(newZone);
        sendEvent(ModelChange.ZONE_NEW, newZone, EventOrigin.GUI);
    }

    /**
     * All publishing goes through here, so the event bus is always looked up fresh from
     * SingletonHouse at the moment of each change.
     */
    private static void sendEvent(ModelChange event, Object data,
            EventOrigin networkLocalOriginType) {

        SingletonHouse.getEventBus()
                .publish(event, data, networkLocalOriginType);
    }

    public static void addAllModelListener(IModelListener callback) {
        // Subscribes the one callback under every ModelChange value. Removing it completely takes
        // one removeModelListener call per type.
        for (ModelChange cur : ModelChange.values()) {
            Action.addModelListener(cur, callback);
        }
    }

    public static void createNewOrb(@NonNull DatagramStatus status) {
        final Orb newOrb = new Orb();

        newOrb.setGuid(status.getBaseId());
        newOrb.setIsPendant(status.isTopDown());
        newOrb.setPower(status.isPowered());

        final House house = SingletonHouse.getHouse();
        // The orb is filed under the zone id named in the network report, not under a zone picked
        // in the GUI.
        Zone zoneFromStatus = house.getZone(status.getZone());

        // If the zone of our new orb does not exist, we must create it
        if (zoneFromStatus == null) {
            // The missing zone takes its id, mood index and power from the same report and a
            // generated name; zone id 3 gives "New Zone 3". It joins the house without a ZONE_NEW
            // event; only ORB_NEW is published.
            zoneFromStatus = new Zone(status.getZone());
            zoneFromStatus.setMoodIndex(status.getZoneMoodIndex());
            zoneFromStatus.setPower(status.isPowered());
            zoneFromStatus.setName("New Zone " + zoneFromStatus.getZoneId());

            house.addZone(zoneFromStatus);
        }

        zoneFromStatus.addOrb(newOrb);

        sendEvent(ModelChange.ORB_NEW, newOrb, EventOrigin.NET);
    }

    public static void deleteZone(@NonNull Zone zone) {
        final House house = SingletonHouse.getHouse();

        // The zone leaves the house before ZONE_DELETION is published, so listeners receive a zone
        // the house no longer holds.
        house.removeZone(zone);
        sendEvent(ModelChange.ZONE_DELETION, zone, EventOrigin.GUI);
    }

    public static void orbZoneChange(@NonNull Orb orb, @NonNull Zone to) {

        to.addOrb(orb);
        sendEvent(ModelChange.ORB_ZONE_CHANGE, orb, EventOrigin.GUI);
    }

    public static void orbMoodChange(@NonNull Orb orb, @NonNull Mood to, EventOrigin originType) {

        // Unlike the name and power setters, there is no equality check, so MOOD_CHANGE fires even
        // when the index is unchanged. Orb and zone mood changes share this type, so listeners
        // must check whether the data is an Orb or a Zone.
        orb.setMoodIndex(to.getMoodIndex());
        sendEvent(ModelChange.MOOD_CHANGE, orb, originType);
    }

    public static void zoneMoodChange(@NonNull Zone zone, @NonNull Mood to) {
        zone.setMoodIndex(to.getMoodIndex());
        sendEvent(ModelChange.MOOD_CHANGE, zone, EventOrigin.GUI);
    }

    public static void orbIsPendantChange(@NonNull Orb orb, boolean isPendant,
            EventOrigin originType) {
        // Publishes even when the pendant flag already had this value.
        orb.setIsPendant(isPendant);
        sendEvent(ModelChange.ORB_IS_PENDANT_SET, orb, originType);
    }

    public static void zoneWheelChange(@NonNull Wheel newWheel) {
        // Other wheels are ignored. applyOnChildren runs before the publish so listeners see the
        // children already updated.
        if (newWheel.isZoneWheel()) {
            newWheel.applyOnChildren();
            sendEvent(ModelChange.ZONE_WHEEL_CHANGE, newWheel, EventOrigin.GUI);
        }
    }

    public static void orbWheelChange(@NonNull Wheel newWheel) {
        // Nothing in the model changes here; an orb wheel is only announced, and other wheels are
        // dropped.
        if (newWheel.isOrbWheel())
            sendEvent(ModelChange.ORB_WHEEL_CHANGE, newWheel, EventOrigin.GUI);
    }
}
