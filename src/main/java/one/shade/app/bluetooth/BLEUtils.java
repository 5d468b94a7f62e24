package one.shade.app.bluetooth;

import java.nio.ByteBuffer;
import java.util.Arrays;

import one.shade.app.model.storage.StorageUtil;

/**
 * Builds the command packets written to the command characteristic. Every packet is four auth
 * bytes, two address bytes (high byte first), one opcode, then the payload. Numbers wider than a
 * byte go high byte first; for example, address 0xC4F3 is sent as c4 f3.
 */
public class BLEUtils {
    public static final int AUTH_LENGTH = 4;
    public static final int ADDRESS_LENGTH = 2;
    public static final int HEADER_LENGTH = AUTH_LENGTH + ADDRESS_LENGTH + 1;

    /**
     * The auth a device answers to before it is provisioned. The createDefaultAuth* packets always
     * carry it; every other packet carries the auth given to setAuth.
     */
    public static final byte[] DEFAULT_AUTH = {0x5f, 0x11, 0x6e, 0x6f};

    /**
     * Opcodes 0x20 and 0x21 are the feature enable and feature config packets that BLEControl
     * builds itself.
     */
    public static final byte OPCODE_NO_OP = 0x00;
    public static final byte OPCODE_POWER_SET = 0x01;
    public static final byte OPCODE_MOOD_INDEX_SET = 0x02;
    public static final byte OPCODE_MOOD_COUNT_SET = 0x03;
    public static final byte OPCODE_WORKING_MOOD_SET = 0x04;
    public static final byte OPCODE_FORCE_WORKING_MOOD_SET = 0x05;
    public static final byte OPCODE_UPDATE_MOOD_DATA = 0x06;
    public static final byte OPCODE_FORCE_UPDATE_MOOD_DATA = 0x07;
    public static final byte OPCODE_SAVE_MOOD = 0x08;
    public static final byte OPCODE_CLEAR_ZONE = 0x10;
    public static final byte OPCODE_ADD_ZONE = 0x11;
    public static final byte OPCODE_ZONE_SAVE_MOODS = 0x12;
    public static final byte OPCODE_ECLIPSE_ASSOCIATE_DEFAULT = 0x30;
    public static final byte OPCODE_ECLIPSE_UNASSOCIATE = 0x31;
    public static final byte OPCODE_ECLIPSE_CLEAR_ASSOCIATIONS = 0x32;
    public static final byte OPCODE_IGNORE_UNASSOCIATED_ECLIPSE = 0x33;
    public static final byte OPCODE_ECLIPSE_SET_DIODE = 0x34;
    public static final byte OPCODE_IDENTIFY = 0x40;
    public static final byte OPCODE_RESTART_IN_DFU = 0x41;
    public static final byte OPCODE_PROVISION_CHECK = 0x42;
    public static final byte OPCODE_PROVISION_BEGIN = 0x50;
    public static final byte OPCODE_PROVISION_NET_KEY = 0x51;
    public static final byte OPCODE_PROVISION_APP_KEY = 0x52;
    public static final byte OPCODE_PROVISION_COMMIT = 0x53;
    public static final byte OPCODE_PROVISION_CANCEL = 0x54;

    /**
     * Sent to a lamp once it is provisioned: warm light at 1000 of 4000 on top and bottom, the
     * rest off. The order is that of the mood packets.
     */
    private static final int[] PROVISION_DONE_MOOD = {1000, 0, 1000, 0, 0, 0, 0, 0};

    /**
     * The two address bytes of the next packets. Callers may keep the array and hand it back to
     * setAddress later; it is never changed in place.
     */
    public static volatile byte[] currentAddress = new byte[ADDRESS_LENGTH];

    private static volatile byte[] auth = Arrays.copyOf(DEFAULT_AUTH, AUTH_LENGTH);

    /**
     * The first four bytes are kept; a shorter key is padded with zeros.
     */
    public static void setAuth(byte[] authKey) {
        auth = Arrays.copyOf(authKey, AUTH_LENGTH);
    }

    /**
     * Takes the two address bytes as they are, for example the value of the address
     * characteristic. Extra bytes are ignored and missing ones are zero.
     */
    public static void setAddress(byte[] address) {
        currentAddress = Arrays.copyOf(address, ADDRESS_LENGTH);
    }

    /**
     * The low 16 bits of a device or group (zone) address; for example, 0xC002 gives c0 02.
     */
    public static void setAddressFromInt(int address) {
        currentAddress = new byte[]{(byte) (address >> 8), (byte) address};
    }

    public static byte[] createNoOpData() {
        return packet(auth, OPCODE_NO_OP, 0).array();
    }

    public static byte[] createPowerSet(boolean on) {
        return packet(auth, OPCODE_POWER_SET, 1).put(toByte(on)).array();
    }

    public static byte[] createMoodIndexSet(int index) {
        return packet(auth, OPCODE_MOOD_INDEX_SET, 1).put((byte) index).array();
    }

    public static byte[] createMoodCountSet(int count) {
        return packet(auth, OPCODE_MOOD_COUNT_SET, 1).put((byte) count).array();
    }

    /**
     * Each of the eight values is two bytes, in the order of the parameters. The forced variants
     * below have the same layout under their own opcode.
     */
    public static byte[] createWorkingMoodSet(int topWarm, int topCold, int bottomWarm, int bottomCold,
            int midIntensity, int midRed, int midGreen, int midBlue) {
        return putMood(packet(auth, OPCODE_WORKING_MOOD_SET, 16),
                topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue).array();
    }

    public static byte[] createForceWorkingMoodSet(int topWarm, int topCold, int bottomWarm, int bottomCold,
            int midIntensity, int midRed, int midGreen, int midBlue) {
        return putMood(packet(auth, OPCODE_FORCE_WORKING_MOOD_SET, 16),
                topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue).array();
    }

    /**
     * The slot byte comes first, then the eight values as in createWorkingMoodSet. BLEControl
     * uses slot 255 with the forced variant before a createSaveMood.
     */
    public static byte[] createUpdateMoodData(byte index, int topWarm, int topCold, int bottomWarm, int bottomCold,
            int midIntensity, int midRed, int midGreen, int midBlue) {
        return putMood(packet(auth, OPCODE_UPDATE_MOOD_DATA, 17).put(index),
                topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue).array();
    }

    public static byte[] createForceUpdateMoodData(byte index, int topWarm, int topCold, int bottomWarm, int bottomCold,
            int midIntensity, int midRed, int midGreen, int midBlue) {
        return putMood(packet(auth, OPCODE_FORCE_UPDATE_MOOD_DATA, 17).put(index),
                topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue).array();
    }

    /**
     * Stores the working mood in the slot index.
     */
    public static byte[] createSaveMood(int index) {
        return packet(auth, OPCODE_SAVE_MOOD, 1).put((byte) index).array();
    }

    public static byte[] createClearZone() {
        return packet(auth, OPCODE_CLEAR_ZONE, 0).array();
    }

    public static byte[] createAddZone(int zoneId) {
        return packet(auth, OPCODE_ADD_ZONE, 2).putShort((short) zoneId).array();
    }

    /**
     * Stores the moods sent with createUpdateMoodData in their slots.
     */
    public static byte[] createZoneSaveMoods() {
        return packet(auth, OPCODE_ZONE_SAVE_MOODS, 0).array();
    }

    public static byte[] createEclipseAssociateDefault(int eclipseAddress) {
        return packet(auth, OPCODE_ECLIPSE_ASSOCIATE_DEFAULT, 2).putShort((short) eclipseAddress).array();
    }

    public static byte[] createEclipseUnassociate(int eclipseAddress) {
        return packet(auth, OPCODE_ECLIPSE_UNASSOCIATE, 2).putShort((short) eclipseAddress).array();
    }

    public static byte[] createEclipseClearAssociations() {
        return packet(auth, OPCODE_ECLIPSE_CLEAR_ASSOCIATIONS, 0).array();
    }

    public static byte[] createIgnoreUnassociatedEclipse(boolean ignore) {
        return packet(auth, OPCODE_IGNORE_UNASSOCIATED_ECLIPSE, 1).put(toByte(ignore)).array();
    }

    public static byte[] createEclipseSetDiode(boolean on) {
        return packet(auth, OPCODE_ECLIPSE_SET_DIODE, 1).put(toByte(on)).array();
    }

    /**
     * The three identify packets are the same; the device itself decides how it shows it.
     */
    public static byte[] createDefaultAuthOrbIdentify() {
        return packet(DEFAULT_AUTH, OPCODE_IDENTIFY, 0).array();
    }

    public static byte[] createDefaultAuthOrbDFUIdentify() {
        return packet(DEFAULT_AUTH, OPCODE_IDENTIFY, 0).array();
    }

    public static byte[] createDefaultAuthEclipseIdentify() {
        return packet(DEFAULT_AUTH, OPCODE_IDENTIFY, 0).array();
    }

    public static byte[] createDefaultAuthRestartInDFU() {
        return packet(DEFAULT_AUTH, OPCODE_RESTART_IN_DFU, 0).array();
    }

    /**
     * The two checks differ only in the auth: a device that is not provisioned accepts the first,
     * one provisioned by this house accepts the second. The error characteristic tells which.
     */
    public static byte[] createDefaultAuthOrbNonProvCheck() {
        return packet(DEFAULT_AUTH, OPCODE_PROVISION_CHECK, 0).array();
    }

    public static byte[] createOwnOrbNonProvCheck() {
        return packet(auth, OPCODE_PROVISION_CHECK, 0).array();
    }

    /**
     * The payload is the device id the device takes as its address when the provisioning is
     * committed.
     */
    public static byte[] createProvisionReprovBegin(int id) {
        return packet(auth, OPCODE_PROVISION_BEGIN, 2).putShort((short) id).array();
    }

    /**
     * The 16-byte net key of the stored provision model; the app key packet below is built the
     * same way. StorageUtil.load must have run first.
     */
    public static byte[] createProvisionNetKey() {
        byte[] netKey = StorageUtil.getProvisionModel().getNetKey();
        return packet(auth, OPCODE_PROVISION_NET_KEY, netKey.length).put(netKey).array();
    }

    public static byte[] createProvisionAppKey() {
        byte[] appKey = StorageUtil.getProvisionModel().getAppKey();
        return packet(auth, OPCODE_PROVISION_APP_KEY, appKey.length).put(appKey).array();
    }

    public static byte[] createProvisionReprovCommit() {
        return packet(auth, OPCODE_PROVISION_COMMIT, 0).array();
    }

    public static byte[] createProvisionReprovCancel() {
        return packet(auth, OPCODE_PROVISION_CANCEL, 0).array();
    }

    /**
     * A working mood set with PROVISION_DONE_MOOD, so the new lamp lights up.
     */
    public static byte[] createProvisionDoneMoodData() {
        int[] m = PROVISION_DONE_MOOD;
        return createWorkingMoodSet(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7]);
    }

    /**
     * Returns a buffer holding the header, positioned at the start of a payload of payloadLength
     * bytes.
     */
    private static ByteBuffer packet(byte[] packetAuth, byte opcode, int payloadLength) {
        return ByteBuffer.allocate(HEADER_LENGTH + payloadLength)
                .put(packetAuth, 0, AUTH_LENGTH)
                .put(currentAddress, 0, ADDRESS_LENGTH)
                .put(opcode);
    }

    private static ByteBuffer putMood(ByteBuffer buffer, int... values) {
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer;
    }

    private static byte toByte(boolean value) {
        return (byte) (value ? 0x01 : 0x00);
    }
}
