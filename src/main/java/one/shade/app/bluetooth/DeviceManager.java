/*
 * Connects to Shade devices over BLE through the Nordic BLE library and exposes their
 * characteristics to the app. When the library discovers services, the device's advertised name
 * picks a device type, and the matching service UUIDs fill the five characteristic fields. The
 * link counts as usable only if a command characteristic was found. Writes go to the command
 * characteristic, and reads go to the error, device type, app version and address characteristics.
 * Each result returns through DeviceManagerCallbacks, with reads routed by which stored
 * characteristic object they came from. The ORB path also records a protocol version of 1 or 2,
 * depending on which services exist.
 */
package one.shade.app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.LegacyBleManager;
import no.nordicsemi.android.ble.Request;

import one.shade.app.bluetooth.provision.DeviceType;

public class DeviceManager extends LegacyBleManager<DeviceManagerCallbacks> {
    public static final String TAG = "BLE Device Manager";

    /**
     * ORB UUIDs for devices that expose the secondary service (version 2). The device type, app
     * version and address characteristics here differ from the version 1 ones in the fourth group
     * (ac4a instead of ab4a), matching the secondary service.
     */
    public static final UUID UUID_SERVICE_ORB_KEY = UUID.fromString("00001521-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_SERVICE_ORB_SECONDARY = UUID.fromString("00001522-3d1c-019e-ac4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_COMMAND = UUID.fromString("00001523-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_ERROR = UUID.fromString("0000152F-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_DEVICE_TYPE = UUID.fromString("0000152e-3d1c-019e-ac4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_APP_VERSION = UUID.fromString("0000152b-3d1c-019e-ac4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_ADDRESS = UUID.fromString("00001529-3d1c-019e-ac4a-65fd86e87333");
    
    /**
     * Version 1 ORB UUIDs, all in the main service. The service, command and error UUIDs equal
     * those of the current ORB set.
     */
    public static final UUID UUID_SERVICE_ORB_VERSION_1 = UUID.fromString("00001521-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_VERSION_1_LIGHT = UUID.fromString("00001523-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_VERSION_1_ERROR = UUID.fromString("0000152F-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_VERSION_1_DEVICE_TYPE = UUID.fromString("0000152E-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_VERSION_1_APP_VERSION = UUID.fromString("0000152B-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ORB_VERSION_1_ADDRESS = UUID.fromString("00001529-3d1c-019e-ab4a-65fd86e87333");

    /**
     * These equal the version 1 ORB UUIDs, since UUID.fromString ignores hex case, so only the
     * advertised name tells the two device kinds apart.
     */
    public static final UUID UUID_SERVICE_ECLIPSE = UUID.fromString("00001521-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ECLIPSE_WRITE = UUID.fromString("00001523-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ECLIPSE_ERROR = UUID.fromString("0000152F-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ECLIPSE_DEVICE_TYPE = UUID.fromString("0000152E-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ECLIPSE_APP_VERSION = UUID.fromString("0000152B-3d1c-019e-ab4a-65fd86e87333");
    public static final UUID UUID_CHARACTERISTIC_ECLIPSE_ADDRESS = UUID.fromString("00001529-3d1c-019e-ab4a-65fd86e87333");

    /**
     * Set by each discovery from the advertised name; null before the first one.
     */
    private DeviceType deviceType;

    /**
     * Set to 1 or 2 by an ORB discovery. Eclipse and other discoveries leave it unchanged, so it
     * stays 0 until an ORB is found.
     */
    private int deviceVersion;

    /**
     * True only between a discovery that found the command characteristic and the next disconnect;
     * writeAvailable returns it.
     */
    private volatile boolean isConnected;
    /**
     * Null until discovery. Only ORB and Eclipse names overwrite these, so other names leave
     * values from any earlier discovery in place, except the command characteristic, which every
     * discovery clears first.
     */
    protected volatile BluetoothGattCharacteristic commandWriteCharacteristic;
    protected volatile BluetoothGattCharacteristic errorReadCharacteristic;
    protected volatile BluetoothGattCharacteristic deviceTypeReadCharacteristic;
    protected volatile BluetoothGattCharacteristic appVersionReadCharacteristic;
    protected volatile BluetoothGattCharacteristic addressReadCharacteristic;

    public DeviceManager(final Context context) {
        super(context);
    }

    /**
     * Created on first use: the library's constructor asks for it before field initializers run.
     */
    private DeviceGattCallback mGattCallback;

    @Override
    protected BleManagerGattCallback getGattCallback() {
        if (mGattCallback == null) {
            mGattCallback = new DeviceGattCallback();
        }
        return mGattCallback;
    }

    /**
     * Receives the library's GATT events for this manager and turns them into the field updates
     * and DeviceManagerCallbacks calls below.
     */
    private class DeviceGattCallback extends BleManagerGattCallback {
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Discovery runs here, so the characteristic fields are refreshed on every connection
            // before the library decides whether the device is supported.
            parseServices(gatt);

            // Only the command characteristic is checked, so a device lacking the error or address
            // characteristic still counts as supported and writable. Returning false reports that
            // required services are missing.
            isConnected = commandWriteCharacteristic != null;
            return isConnected;
        }

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // An empty queue means no initialisation requests, such as enabling notifications, run
            // after discovery. Reads happen only when the read methods below are called.
            return new LinkedList<>();
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clears only isConnected. The characteristic fields and the device type keep their
            // values until the next discovery.
            deviceDisconnected();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            Log.d(TAG, "Characteristic read: " + characteristic.getUuid() + " -> " + BLEControl.dataToString(data));

            // The value is logged here and again inside the typed handlers, so a known
            // characteristic is logged twice.
            handleCharacteristicRead(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            // Notified values are only logged; nothing is forwarded to the callbacks.
            Log.d(TAG, "Characteristic notified: " + characteristic.getUuid() + " -> " + BLEControl.dataToString(data));
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Fires for any completed characteristic write; this class queues writes only to the
            // command characteristic, through send.
            mCallbacks.onDataSent();
        }
    }

    /**
     * Routes a read result by reference equality against the objects stored at discovery, not by
     * UUID. A characteristic that matches none of them, which includes every case where those
     * fields are null, goes to onDataReceived.
     */
    private void handleCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        if(characteristic == errorReadCharacteristic) {
            handleErrorRead(data);
        } else if(characteristic == addressReadCharacteristic) {
            handleAddressRead(data);
        } else if(characteristic == appVersionReadCharacteristic) {
            handleAppVersionRead(data);
        } else if(characteristic == deviceTypeReadCharacteristic) {
            handleDeviceTypeRead(data);
        } else {
            mCallbacks.onDataReceived(data);
        }
    }

    private void handleErrorRead(byte[] data) {
        Log.d(TAG, "Error read: " + BLEControl.dataToString(data));

        mCallbacks.errorRead(data);
    }

    private void handleAddressRead(byte[] data) {
        Log.d(TAG, "Address read: " + BLEControl.dataToString(data));

        mCallbacks.addressRead(data);
    }

    private void handleAppVersionRead(byte[] data) {
        Log.d(TAG, "App version read: " + BLEControl.dataToString(data));

        mCallbacks.appVersionRead(data);
    }

    private void handleDeviceTypeRead(byte[] data) {
        Log.d(TAG, "Device type read: " + BLEControl.dataToString(data));

        mCallbacks.deviceTypeRead(data);
    }

    /**
     * Maps the advertised name to a device type by exact, case-sensitive match. A null name or a
     * name with extra text gives Unknown. For example, "DfuTargEcli" and "DfuTargEclipse" both
     * give DfuTargEclipse, while "DfuEclipse" gives DfuTargEclipse110.
     */
    private DeviceType parseDeviceType(String deviceName) {
        if("Shade ORB".equals(deviceName)) {
            return DeviceType.ShadeOrb;
        } else if("Shade Eclipse".equals(deviceName)) {
            return DeviceType.ShadeEclipse;
        } else if("DfuTarg".equals(deviceName)) {
            return DeviceType.DfuTargOrb;
        } else if("DfuTargEcli".equals(deviceName) || "DfuTargEclipse".equals(deviceName)) {
            return DeviceType.DfuTargEclipse;
        } else if("DfuEclipse".equals(deviceName)) {
            return DeviceType.DfuTargEclipse110;
        } else {
            return DeviceType.Unknown;
        }
    }

    private void parseServices(BluetoothGatt gatt) {
        deviceType = parseDeviceType(gatt.getDevice().getName());
        // Cleared first so that a device whose name or services no longer match cannot pass the
        // service check with the command characteristic of an earlier connection.
        commandWriteCharacteristic = null;

        // DFU and Unknown types parse no characteristics, so they fail the service check.
        if (deviceType == DeviceType.ShadeOrb) {
            parseOrbServices(gatt);
        } else if (deviceType == DeviceType.ShadeEclipse) {
            parseEclipseServices(gatt);
        }
    }

    /**
     * Eclipse devices use only the main service. All five fields are overwritten, with null for
     * any characteristic the service lacks, and deviceVersion is not touched.
     */
    private void parseEclipseServices(BluetoothGatt gatt) {
        final BluetoothGattService mainService = gatt.getService(UUID_SERVICE_ECLIPSE);

        commandWriteCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ECLIPSE_WRITE);
        errorReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ECLIPSE_ERROR);
        deviceTypeReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ECLIPSE_DEVICE_TYPE);
        appVersionReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ECLIPSE_APP_VERSION);
        addressReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ECLIPSE_ADDRESS);
    }

    /**
     * Picks the layout by which services exist. The secondary service wins even when the main one
     * is also present, giving version 2; the main service alone gives version 1. With neither, a
     * disconnect is queued and the command field stays null, so the service check fails.
     */
    private void parseOrbServices(BluetoothGatt gatt) {
        final BluetoothGattService mainService = gatt.getService(UUID_SERVICE_ORB_KEY);
        final BluetoothGattService secondaryService = gatt.getService(UUID_SERVICE_ORB_SECONDARY);

        if(secondaryService != null) {
            deviceVersion = 2;
            parseOrbServicesCurrentVersion(mainService, secondaryService);
        } else if(mainService != null){
            deviceVersion = 1;
            parseOrbServicesVersion1(mainService);
        } else {
            disconnect().enqueue();
        }
    }

    /**
     * Command and error come from the main service; the other three come from the secondary
     * service.
     */
    private void parseOrbServicesCurrentVersion(BluetoothGattService mainService, BluetoothGattService secondaryService) {
        commandWriteCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_COMMAND);
        errorReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_ERROR);
        deviceTypeReadCharacteristic = secondaryService.getCharacteristic(UUID_CHARACTERISTIC_ORB_DEVICE_TYPE);
        appVersionReadCharacteristic = secondaryService.getCharacteristic(UUID_CHARACTERISTIC_ORB_APP_VERSION);
        addressReadCharacteristic = secondaryService.getCharacteristic(UUID_CHARACTERISTIC_ORB_ADDRESS);
    }

    /**
     * All five characteristics come from the main service. The command one is named LIGHT here but
     * uses the same UUID as the current command characteristic.
     */
    private void parseOrbServicesVersion1(BluetoothGattService mainService) {
        commandWriteCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_VERSION_1_LIGHT);
        errorReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_VERSION_1_ERROR);
        deviceTypeReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_VERSION_1_DEVICE_TYPE);
        appVersionReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_VERSION_1_APP_VERSION);
        addressReadCharacteristic = mainService.getCharacteristic(UUID_CHARACTERISTIC_ORB_VERSION_1_ADDRESS);
    }

    /**
     * Last ORB protocol version seen; see deviceVersion for the possible values.
     */
    public int getDeviceVersion() {
        return deviceVersion;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * True after a discovery that found the command characteristic, and false again once the
     * library reports a disconnect.
     */
    public boolean writeAvailable() {
        return isConnected;
    }

    private void deviceDisconnected() {
        isConnected = false;
    }

    /**
     * Queues a write of data to the command characteristic and returns true. True means queued,
     * not delivered; delivery is reported through onDataSent. Returns false only if no command
     * characteristic has been found. Disconnect does not clear that field, so true does not by
     * itself mean the link is up.
     */
    public boolean send(byte[] data) {
        if (commandWriteCharacteristic == null) {
            Log.d(TAG, "Write characteristic not yet ready");
            return false;
        }

        Log.d(TAG, "Sending " + BLEControl.dataToString(data));

        commandWriteCharacteristic.setValue(data);

        writeCharacteristic(commandWriteCharacteristic, data).enqueue();

        return true;
    }

    /**
     * Queues a read whose result comes back through onCharacteristicRead to errorRead. The
     * characteristic is whatever the last discovery stored, possibly null.
     */
    public void readError() {
        Log.d(TAG, "Reading error characteristic");

        readCharacteristic(errorReadCharacteristic).enqueue();
    }

    /**
     * The result arrives through deviceTypeRead, routed by reference match.
     */
    public void readDeviceType() {
        Log.d(TAG, "Reading device type characteristic");

        readCharacteristic(deviceTypeReadCharacteristic).enqueue();
    }

    /**
     * The result arrives through appVersionRead, routed by reference match.
     */
    public void readAppVersion() {
        Log.d(TAG, "Reading app version characteristic");

        readCharacteristic(appVersionReadCharacteristic).enqueue();
    }

    /**
     * The result arrives through addressRead, routed by reference match.
     */
    public void readAddress() {
        Log.d(TAG, "Reading address characteristic");

        readCharacteristic(addressReadCharacteristic).enqueue();
    }
}
