/*
 * Plain unit tests of the BLEUtils packet builders, with no Android runtime. One test checks a
 * mood-data packet byte by byte. The other checks that the identify, restart and provision-check
 * builders use the default auth even after a house auth has been set.
 */
package one.shade.app.bluetooth;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * Packet layout: four auth bytes, two address bytes (high first), the opcode, then the payload.
 */
public class BLEUtilsTest {
    /**
     * A recognisable auth, so the first four bytes show whether a builder used it or the default.
     */
    private static final byte[] HOUSE_AUTH = {0x12, 0x34, 0x56, 0x78};

    @Test
    public void moodDataCarriesHouseAuthAddressOpcodeAndValues() {
        BLEUtils.setAuth(HOUSE_AUTH);
        // 0xC002 splits into 0xC0 and 0x02, which appear as bytes 4 and 5 of the expected packet.
        BLEUtils.setAddressFromInt(0xC002);
        // The mood byte 3 follows the opcode, then each value as two big-endian bytes. 1000
        // becomes 0x03, 0xE8; 4000 becomes 0x0F, 0xA0; the last argument 0x0102 ends the packet as
        // 0x01, 0x02. That gives 16 bytes for eight values.
        byte[] packet = BLEUtils.createUpdateMoodData((byte) 3, 1000, 0, 4000, 0, 0, 0, 0, 0x0102);
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0xC0, 0x02, BLEUtils.OPCODE_UPDATE_MOOD_DATA, 3,
                0x03, (byte) 0xE8, 0, 0, 0x0F, (byte) 0xA0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x02}, packet);
    }

    @Test
    public void identifyRestartAndCheckCarryTheDefaultAuth() {
        BLEUtils.setAuth(HOUSE_AUTH);
        BLEUtils.setAddress(new byte[]{0x00, 0x21});
        // The first four bytes are the default auth, not HOUSE_AUTH, although setAuth was just
        // called. The last two are the address set on the line above.
        byte[] header = {0x5f, 0x11, 0x6e, 0x6f, 0x00, 0x21};
        assertArrayEquals(with(header, BLEUtils.OPCODE_IDENTIFY), BLEUtils.createDefaultAuthOrbIdentify());
        assertArrayEquals(with(header, BLEUtils.OPCODE_IDENTIFY), BLEUtils.createDefaultAuthOrbDFUIdentify());
        assertArrayEquals(with(header, BLEUtils.OPCODE_IDENTIFY), BLEUtils.createDefaultAuthEclipseIdentify());
        assertArrayEquals(with(header, BLEUtils.OPCODE_RESTART_IN_DFU), BLEUtils.createDefaultAuthRestartInDFU());
        assertArrayEquals(with(header, BLEUtils.OPCODE_PROVISION_CHECK), BLEUtils.createDefaultAuthOrbNonProvCheck());
    }

    private static byte[] with(byte[] header, byte opcode) {
        // copyOf pads the copy with one zero byte, which is then overwritten with the opcode.
        byte[] packet = java.util.Arrays.copyOf(header, header.length + 1);
        packet[header.length] = opcode;
        return packet;
    }
}
