/*
 * Lifecycle-scoped wrapper that owns one DeviceManager and relays calls in both directions. Calls
 * from the app, such as connect, send and the read methods, pass straight to the manager. The
 * manager's events, which this class receives as its own listener, are forwarded to static
 * BLEControl methods. The last device passed to connect is kept for reconnect and getDeviceMac,
 * and clearing the view model disconnects an open link.
 */
package one.shade.app.bluetooth;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import one.shade.app.bluetooth.provision.DeviceType;

public class DeviceViewModel extends AndroidViewModel implements DeviceManagerCallbacks {
    private static final String TAG = "BLE Device";

    private final DeviceManager mDeviceManager;

    private BluetoothDevice mDevice;

    public DeviceViewModel(@NonNull Application application) {
        super(application);

        mDeviceManager = new DeviceManager(getApplication());
        // Registered before any connect can be issued, so every manager event from the first
        // connection reaches this object.
        mDeviceManager.setGattCallbacks(this);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Runs when the view model is discarded; the disconnect is queued only if the library
        // reports a connection.
        if (mDeviceManager.isConnected()) {
            disconnect();
        }
    }

    public boolean isConnected() {
        return mDeviceManager.isConnected();
    }

    public void connect(BluetoothDevice device) {
        // Stored before connecting, so reconnect and getDeviceMac see this device even if the
        // connection fails.
        mDevice = device;
        mDeviceManager.connect(device).enqueue();
    }

    public void disconnect() {
        // A NullPointerException thrown while building or queuing the request is swallowed, so
        // this method does not throw it.
        try {
            mDeviceManager.disconnect().enqueue();
        } catch (NullPointerException ignored) {
        }
    }

    public boolean hasDevice() {
        return mDevice != null;
    }

    /**
     * Reconnects to the device from the last connect call. With no earlier call, null is passed
     * on, so check hasDevice first.
     */
    public void reconnect() {
        connect(mDevice);
    }

    public boolean writeAvailable() {
        return mDeviceManager != null && mDeviceManager.writeAvailable();
    }

    /**
     * Returns 1 or 2 for an ORB; otherwise the manager's earlier value, starting at 0.
     */
    public int getVersion() {
        return mDeviceManager.getDeviceVersion();
    }

    public DeviceType getDeviceType() {
        return mDeviceManager.getDeviceType();
    }

    public boolean send(byte[] data) {
        return mDeviceManager.send(data);
    }

    public void readError() {
        mDeviceManager.readError();
    }

    public void readDeviceType() {
        mDeviceManager.readDeviceType();
    }

    public void readAppVersion() {
        mDeviceManager.readAppVersion();
    }

    public void readAddress() {
        mDeviceManager.readAddress();
    }

    /**
     * Receives reads from characteristics that the manager does not map to a typed callback.
     */
    @Override
    public void onDataReceived(byte[] data) {
        Log.d(TAG, "Data received: " + BLEControl.dataToString(data));

        BLEControl.dataReceived(data);
    }

    @Override
    public void onDataSent() {
        Log.d(TAG, "Data sent");

        BLEControl.dataSent();
    }

    @Override
    public void errorRead(byte[] data) {
        BLEControl.errorRead(data);
    }

    @Override
    public void addressRead(byte[] data) {
        BLEControl.addressRead(data);
    }

    @Override
    public void appVersionRead(byte[] data) {
        BLEControl.appVersionRead(data);
    }

    @Override
    public void deviceTypeRead(byte[] data) {
        BLEControl.deviceTypeRead(data);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        Log.d(TAG, "Connecting...");
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {

    }

    /**
     * Returning false keeps the library from enabling battery level notifications.
     */
    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return false;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.d(TAG, "Connected to a device");
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        Log.d(TAG, "Disconnecting...");
    }

    /**
     * BLEControl is told of every disconnect that the library reports.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        Log.d(TAG, "Disconnected from a device");

        BLEControl.deviceDisconnected();
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        Log.d(TAG, "Linkloss occurred");
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        Log.d(TAG, "Services discovered");
    }

    /**
     * Only here is BLEControl told that a connection finished setting up; onDeviceConnected just
     * logs.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Log.d(TAG, "Device ready for use");

        BLEControl.deviceReady();
    }

    /**
     * Every library error reaches BLEControl as a connection error; the code and message are only
     * logged.
     */
    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Log.e(TAG, "Error code: " + errorCode + " - " + message);

        BLEControl.connectionError();
    }

    /**
     * Only logged; BLEControl is not told.
     */
    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        Log.e(TAG, "Device not supported: " + device.getName() + " (" + device.getAddress() + ")");
    }

    /**
     * Null until connect has been called.
     */
    public String getDeviceMac() {
        return mDevice != null ? mDevice.getAddress() : null;
    }
}
