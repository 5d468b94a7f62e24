/*
 * Callbacks the DeviceManager uses to report finished writes, unmatched reads and each typed
 * characteristic read.
 */
package one.shade.app.bluetooth;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface DeviceManagerCallbacks extends BleManagerCallbacks {
    void onDataReceived(byte[] data);

    void onDataSent();

    void errorRead(byte[] data);

    void addressRead(byte[] data);

    void appVersionRead(byte[] data);

    void deviceTypeRead(byte[] data);
}
