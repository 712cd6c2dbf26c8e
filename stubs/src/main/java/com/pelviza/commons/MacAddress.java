// Stand-in for the maker's commons library: the 6-byte MAC address a simulated device reports
// in its connection report, derived from its device ID or random.
package com.pelviza.commons;

import java.security.SecureRandom;

/**
 * A 6-byte MAC address, written as lower-case colon-separated hex pairs
 * ({@code 00:40:9d:aa:bb:cc}). Immutable.
 */
public final class MacAddress {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    private MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Takes the MAC address out of a device ID, from bytes 8, 9, 10, 13, 14 and 15:
     * "00000000-00000000-AABBCCFF-FFDDEEFF" gives aa:bb:cc:dd:ee:ff.
     */
    public static MacAddress from(DeviceID deviceID) {
        byte[] id = deviceID.getBytes();
        return new MacAddress(new byte[] { id[8], id[9], id[10], id[13], id[14], id[15] });
    }

    /** Returns a random, locally administered, unicast MAC address. */
    public static MacAddress random() {
        byte[] bytes = new byte[6];
        RANDOM.nextBytes(bytes);
        bytes[0] = (byte) ((bytes[0] & 0xFC) | 0x02);
        return new MacAddress(bytes);
    }

    /** Returns a copy of the 6 bytes of the address. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
