package one.shade.app.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;

import one.shade.app.bluetooth.BLEControl;
import one.shade.app.bluetooth.BLEUtils;
import one.shade.app.bluetooth.provision.Controller;

import static one.shade.app.bluetooth.DeviceManager.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for one Shade orb (version 2 GATT layout) or eclipse, on Robolectric's Bluetooth
 * shadows; no rebuild of the device. It advertises under the names the app scans for, accepts a
 * connection with the services of DeviceManager's UUIDs, records every command written to it
 * decoded with BLEUtils' packet layout, and answers the app's reads from its state. A new device
 * takes the default auth and is unprovisioned; the provisioning packets bring its address and
 * keys, and from then on it takes its own auth (the app key's first four bytes) only. Restart in
 * DFU makes it advertise as the DFU target; the transfer, which Robolectric does not run, is
 * played back as the DFU library's progress broadcasts, after which it reports the current
 * version. FakeGattShadow and AdvertisingScannerShadow route the shadows' calls here.
 */
public class FakeShadeDevice {
    private static final List<FakeShadeDevice> IN_RANGE = new CopyOnWriteArrayList<>();

    /** One command as the device decoded it; accepted is false for a wrong auth or an injected error. */
    public static class Packet {
        public final byte[] auth;
        public final int address;
        public final byte opcode;
        public final byte[] payload;
        public final boolean accepted;

        Packet(byte[] data, boolean accepted) {
            auth = Arrays.copyOf(data, BLEUtils.AUTH_LENGTH);
            address = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
            opcode = data[6];
            payload = Arrays.copyOfRange(data, BLEUtils.HEADER_LENGTH, data.length);
            this.accepted = accepted;
        }
    }

    public final String mac;
    public final boolean eclipse;
    public final List<Packet> packets = new CopyOnWriteArrayList<>();
    /** Main service, info service, then command, error, type, version and address characteristics. */
    private final UUID[] layout;
    private volatile String name;
    private volatile int appVersion = Controller.currentAppVersion;
    private volatile boolean provisioned;
    private volatile int address;
    private volatile int newAddress;
    private volatile byte[] auth = BLEUtils.DEFAULT_AUTH;
    private volatile byte[] appKey = new byte[0];
    private volatile int failOpcode = -1;
    private volatile byte error;
    private volatile boolean restarting;
    private volatile BluetoothGatt gatt;

    private FakeShadeDevice(String mac, boolean eclipse) {
        this.mac = mac;
        this.eclipse = eclipse;
        this.name = appName();
        this.layout = eclipse
                ? new UUID[]{UUID_SERVICE_ECLIPSE, UUID_SERVICE_ECLIPSE, UUID_CHARACTERISTIC_ECLIPSE_WRITE,
                UUID_CHARACTERISTIC_ECLIPSE_ERROR, UUID_CHARACTERISTIC_ECLIPSE_DEVICE_TYPE,
                UUID_CHARACTERISTIC_ECLIPSE_APP_VERSION, UUID_CHARACTERISTIC_ECLIPSE_ADDRESS}
                : new UUID[]{UUID_SERVICE_ORB_KEY, UUID_SERVICE_ORB_SECONDARY, UUID_CHARACTERISTIC_ORB_COMMAND,
                UUID_CHARACTERISTIC_ORB_ERROR, UUID_CHARACTERISTIC_ORB_DEVICE_TYPE,
                UUID_CHARACTERISTIC_ORB_APP_VERSION, UUID_CHARACTERISTIC_ORB_ADDRESS};
    }

    public static FakeShadeDevice orb(String mac) {
        return new FakeShadeDevice(mac, false);
    }

    public static FakeShadeDevice eclipse(String mac) {
        return new FakeShadeDevice(mac, true);
    }

    public FakeShadeDevice firmware(int version) {
        appVersion = version;
        return this;
    }

    /** Advertises as the DFU target from the start, as a device left in its bootloader does. */
    public FakeShadeDevice inDfuMode() {
        name = dfuName();
        return this;
    }

    public FakeShadeDevice provisioned(int address, byte[] authKey) {
        this.provisioned = true;
        this.address = address;
        this.auth = Arrays.copyOf(authKey, BLEUtils.AUTH_LENGTH);
        return this;
    }

    /** The error characteristic reports an error after the first command with this opcode. */
    public FakeShadeDevice failOn(byte opcode) {
        failOpcode = opcode;
        return this;
    }

    /** Puts the device in range: scans report it and a connection to its MAC reaches it. */
    public FakeShadeDevice inRange() {
        BluetoothDevice device = device();
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        IN_RANGE.add(this);
        return this;
    }

    public static List<FakeShadeDevice> inRangeDevices() {
        return IN_RANGE;
    }

    static FakeShadeDevice at(String mac) {
        for (FakeShadeDevice d : IN_RANGE) {
            if (d.mac.equals(mac)) return d;
        }
        return null;
    }

    public String name() {
        return name;
    }

    public int appVersion() {
        return appVersion;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    public int address() {
        return address;
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    /** The last accepted command with this opcode, or null. */
    public Packet last(byte opcode) {
        Packet found = null;
        for (Packet p : packets) {
            if (p.opcode == opcode && p.accepted) found = p;
        }
        return found;
    }

    ScanResult advertisement() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = ByteBuffer.allocate(5 + n.length)
                .put(new byte[]{2, 0x01, 0x06, (byte) (n.length + 1), 0x09}).put(n).array();
        return new ScanResult(device(), ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
    }

    /** Offers fresh services, then connects once connectGatt has returned. */
    private void connected(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService main = new BluetoothGattService(layout[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService info = eclipse ? main : new BluetoothGattService(layout[1], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(characteristic(layout[2], BluetoothGattCharacteristic.PROPERTY_WRITE));
        main.addCharacteristic(characteristic(layout[3], BluetoothGattCharacteristic.PROPERTY_READ));
        for (int i = 4; i < 7; i++) {
            info.addCharacteristic(characteristic(layout[i], BluetoothGattCharacteristic.PROPERTY_READ));
        }
        shadowOf(g).addDiscoverableService(main);
        if (info != main) shadowOf(g).addDiscoverableService(info);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(mac));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        int permission = property == BluetoothGattCharacteristic.PROPERTY_READ
                ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE;
        return new BluetoothGattCharacteristic(uuid, property, permission);
    }

    /** A command written to the command characteristic, decoded and applied at once. */
    void written(byte[] data) {
        if (data.length < BLEUtils.HEADER_LENGTH) {
            error = 1;
            return;
        }
        byte op = data[6];
        boolean provisioning = op >= BLEUtils.OPCODE_PROVISION_BEGIN && op <= BLEUtils.OPCODE_PROVISION_CANCEL;
        boolean accepted = (Arrays.equals(Arrays.copyOf(data, BLEUtils.AUTH_LENGTH), auth) || (!provisioned && provisioning))
                && op != failOpcode;
        if (op == failOpcode) failOpcode = -1;
        Packet packet = new Packet(data, accepted);
        packets.add(packet);
        error = (byte) (accepted ? 0 : 1);
        if (!accepted) return;
        ByteBuffer payload = ByteBuffer.wrap(packet.payload);
        switch (op) {
            case BLEUtils.OPCODE_PROVISION_BEGIN:
                newAddress = payload.getShort() & 0xffff;
                break;
            case BLEUtils.OPCODE_PROVISION_APP_KEY:
                appKey = packet.payload;
                break;
            case BLEUtils.OPCODE_PROVISION_COMMIT:
                provisioned = true;
                address = newAddress;
                auth = Arrays.copyOf(appKey, BLEUtils.AUTH_LENGTH);
                break;
            case BLEUtils.OPCODE_RESTART_IN_DFU:
                restarting = true;
                break;
        }
    }

    /** After the write is acknowledged: a restart in DFU drops the link and renames the device. */
    void afterWrite() {
        if (!restarting) return;
        restarting = false;
        name = dfuName();
        shadowOf(device()).setName(name);
        shadowOf(gatt).notifyDisconnection(mac);
    }

    byte[] read(UUID uuid) {
        if (uuid.equals(layout[3])) return new byte[]{error};
        if (uuid.equals(layout[4])) return (eclipse ? "ECLIPSE" : "ORB").getBytes(StandardCharsets.US_ASCII);
        if (uuid.equals(layout[5])) return ByteBuffer.allocate(4).putInt(appVersion).array();
        if (uuid.equals(layout[6])) return new byte[]{(byte) (address >> 8), (byte) address};
        return new byte[0];
    }

    /**
     * Plays a firmware transfer the app has started (the DFU service Robolectric only records):
     * progress, then completion, as the DFU library broadcasts them. The device then comes back
     * under its own name with the current version. The harness calls this while it pumps.
     */
    public static void serveDfu(Application app) {
        Intent started = shadowOf(app).peekNextStartedService();
        if (started == null || !started.hasExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)) return;
        shadowOf(app).getNextStartedService();
        FakeShadeDevice device = at(started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        if (device == null) return;
        device.appVersion = Controller.currentAppVersion;
        device.name = device.appName();
        shadowOf(device.device()).setName(device.name);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        for (int progress : new int[]{50, 100, DfuBaseService.PROGRESS_COMPLETED}) {
            broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, device.mac)
                    .putExtra(DfuBaseService.EXTRA_DATA, progress));
        }
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private String appName() {
        return eclipse ? BLEControl.ECLIPSE_NAME : BLEControl.ORB_NAME;
    }

    private String dfuName() {
        return eclipse ? BLEControl.ECLIPSE_DFU_NAME : BLEControl.ORB_DFU_NAME;
    }
}
