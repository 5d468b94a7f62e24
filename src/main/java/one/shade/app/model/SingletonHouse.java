/*
 * Gives the app one shared house model, one EventBus and a connected flag through static methods.
 * Each static method fetches the single instance from the Holder class and either calls its
 * private local method or, for most, delegates straight to the house it holds, so all callers see
 * the same state. Reading the house while none is held first calls StorageUtil.load(). setHouse
 * replaces the model for every later caller.
 */
package one.shade.app.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.SortedSet;

import one.shade.app.control.EventBus;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Wheel;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;

/**
 * Singleton for house control - (overal control of orbs, eclipses und events
 */
public class SingletonHouse {
    /**
     * Null until a house is set; localGetHouse tries loading storage while it stays null.
     */
    private House house;
    @NonNull
    private final EventBus eventBus = new EventBus();
    private boolean connected = false;

    @NonNull
    private EventBus localGetEventBus() {
        return eventBus;
    }

    public void localSetConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean localGetConnected() {
        return connected;
    }

    public static void setConnected(boolean connected) {
        getSingleton().localSetConnected(connected);
    }

    public static boolean getConnected() {
        return getSingleton().localGetConnected();
    }


    private House localGetHouse() {
        if (house == null) {
            // After this call the field is read again, so a house set during loading is what gets
            // returned.
            StorageUtil.load();
        }
        return house;
    }

    private void localSetHouse(House house) {
        this.house = house;
    }

    public static House getHouse() {
        return getSingleton().localGetHouse();
    }

    public static void setHouse(House house) {
        getSingleton().localSetHouse(house);
    }

    public static Zone getZone(int position) {
        return getHouse().getZone(position);

    }

    @Nullable
    public static Orb getOrbFromGUID(long guid) {
        return getHouse().getOrbFromGUID(guid);
    }

    @NonNull
    public static EventBus getEventBus() {
        return getSingleton().localGetEventBus();
    }

    public static SortedSet<Zone> getSortedZones() {
        return getHouse().getSortedZones();
    }

    public static void removeOrbWithMac(String mac) {
        getHouse().removeOrbWithMac(mac);
    }

    public static void removeEclipseWithMac(String mac) {
        getHouse().removeEclipseWithMac(mac);
    }


    /**
     * Gets all known device MAC addresses
     */
    public static Collection<String> getKnownDeviceMacs() {
        return getHouse().getKnownDeviceMacs();
    }

    /**
     * Gets all known orb MAC addresses
     */
    public static Collection<String> getKnownOrbMacs() {
        return getHouse().getKnownOrbMacs();
    }


    public static boolean isKnownOrbMac(String mac) {
        // Fetches the known orb MACs from the house on each call and tests membership with
        // contains.
        return getKnownOrbMacs().contains(mac);
    }

    public static boolean isKnownDeviceMac(String mac) {
        return getKnownDeviceMacs().contains(mac);
    }

    public static Orb getOrbFromMac(String mac) {
        return getHouse().getOrbFromMac(mac);
    }

    public static Eclipse getEclipseFromMac(String mac) {
        return getHouse().getEclipseFromMac(mac);
    }


    public static Wheel moodToWheel(Mood mood) {
        return getHouse().moodToWheel(mood);
    }

    public static void putMoodToWheel(Mood mood, Wheel wheel) {
        getHouse().putMoodToWheel(mood, wheel);
    }

    /**
     * returns the orb with the given mesh address
     */
    public static Orb getOrbFromAddress(int address) {
        return getHouse().getOrbFromAddress(address);
    }

    /**
     * check whether the given mood is stored
     */
    public static boolean hasMoodKey(Mood mood) {
        return getHouse().hasMoodKey(mood);
    }

    public static void removeDeviceWithMac(String mac) {
        getHouse().removeDeviceWithMac(mac);
    }


    @NonNull
    private static SingletonHouse getSingleton() {
        return Holder.instance;
    }

    /**
     * Holder idiom: the instance is created when getSingleton first touches Holder, and JVM class
     * initialisation makes that creation happen once even under concurrent first calls.
     */
    private static class Holder {
        static final SingletonHouse instance = new SingletonHouse();
    }


}
