/*
 * Holds the provisioning keys and id counters, and is Serializable so it can be stored. The
 * no-argument constructor fills 16-byte net and app keys from SecureRandom and derives a 4-byte
 * auth key. The other constructor keeps whatever keys and counters it is given. nextDeviceId and
 * nextGroupId advance counters held in this object, so each call hands out a new value.
 */
package one.shade.app.control;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import one.shade.app.bluetooth.BLEUtils;

public class ProvisionModel implements Serializable {

    private byte[] netKey;
    private byte[] appKey;
    private byte[] authKey;
    private List<Integer> uuids;
    private int currentDeviceId;
    private int currentGroupId;

    @SuppressWarnings("unused")
    public ProvisionModel(byte[] netKey, byte[] appKey, byte[] authKey, int currentDeviceId,
            int currentGroupId, List<Integer> uuids) {
        this.netKey = netKey;
        this.appKey = appKey;
        this.authKey = authKey;
        this.currentDeviceId = currentDeviceId;
        this.currentGroupId = currentGroupId;
        this.uuids = uuids;
    }

    public ProvisionModel() {
        netKey = new byte[16];
        appKey = new byte[16];
        authKey = new byte[4];
        uuids = new ArrayList<>();

        currentDeviceId = 0x0001;
        currentGroupId = 0xC001;

        firstTimeSetup();
    }

    public int nextDeviceId() {

        // Device ids step by 32: from the starting 0x0001, the first call returns 0x0021 (33) and
        // the next returns 0x0041 (65).
        int device = currentDeviceId + 32;
        currentDeviceId = device;
        return device;
    }

    public int nextGroupId() {

        int group = currentGroupId + 1;
        // Group ids step by one but skip a single value: after 0xC4F2 the next call returns
        // 0xC4F4.
        group = group == 0xC4F3 ? group + 1 : group;
        currentGroupId = group ;
        return group ;
    }

    private void firstTimeSetup() {

        SecureRandom random = new SecureRandom();

        random.nextBytes(netKey);

        /*
         * Make sure you don't get lucky and use the same digits as the BLE
         * auth.
         */
        do {
            random.nextBytes(appKey);
            // copyOfRange copies the app key's first four bytes into a new array, so the auth key
            // and app key do not share storage afterward.
            authKey = Arrays.copyOfRange(appKey, 0, 4);
        } while (Arrays.equals(authKey, BLEUtils.DEFAULT_AUTH));
    }

    public byte[] getNetKey() {
        return netKey;
    }

    public byte[] getAppKey() {
        return appKey;
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public int getInternalCurrentDeviceId() {
        return currentDeviceId;
    }

    public int getInternalCurrentGroupId() {
        return currentGroupId;
    }

    public List<Integer> getInternalUUIDs() {
        return uuids;
    }
}
