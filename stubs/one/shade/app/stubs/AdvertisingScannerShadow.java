package one.shade.app.stubs;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Part of the device stand-in: a shadow of BluetoothLeScanner that reports every FakeShadeDevice
 * in range, under its name of the moment, to each scan the app starts. The app's scanner library
 * filters the names itself.
 */
@Implements(BluetoothLeScanner.class)
public class AdvertisingScannerShadow extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (FakeShadeDevice device : FakeShadeDevice.inRangeDevices()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.advertisement());
        }
    }
}
