package one.shade.app.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the device stand-in: a shadow of BluetoothGatt that hands every write to
 * FakeShadeDevice and answers every read from its state (Robolectric's own shadow keeps only the
 * last write and answers no read of an empty value). The answers come on one "fake-radio"
 * thread, as a radio's do, so the app's next step never runs inside its own call.
 */
@Implements(BluetoothGatt.class)
public class FakeGattShadow extends ShadowBluetoothGatt {
    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "fake-radio");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return write(characteristic, characteristic.getValue());
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        return write(characteristic, value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        FakeShadeDevice device = device();
        if (device == null) return false;
        byte[] value = device.read(characteristic.getUuid());
        RADIO.execute(() -> {
            characteristic.setValue(value);
            readIncomingCharacteristic(characteristic);
        });
        return true;
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        FakeShadeDevice device = device();
        if (device == null || value == null) return false;
        device.written(value.clone());
        RADIO.execute(() -> {
            writeIncomingCharacteristic(characteristic);
            device.afterWrite();
        });
        return true;
    }

    private FakeShadeDevice device() {
        return FakeShadeDevice.at(gatt.getDevice().getAddress());
    }
}
