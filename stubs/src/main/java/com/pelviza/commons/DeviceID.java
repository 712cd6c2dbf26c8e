// Stand-in for the maker's commons library: the 128-bit device ID the simulator and the cloud
// add-on use as the identity of a device.
package com.pelviza.commons;

import java.util.Arrays;

/**
 * A 128-bit device ID, written as four groups of eight upper-case hex digits:
 * {@code 00000000-00000000-000000FF-FF000001}. Immutable, compared by value.
 */
public final class DeviceID {

    private static final int GROUPS = 4;

    private final byte[] bytes;

    private DeviceID(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses a device ID. One to four dash-separated groups of one to eight hex digits are
     * accepted, in either case. A short form is padded on the left with zero groups, so
     * "000000FF-FF000001" is "00000000-00000000-000000FF-FF000001".
     *
     * @throws IllegalArgumentException if the text is not a device ID
     */
    public static DeviceID from(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Device ID is null");
        }
        String[] groups = text.trim().split("-", -1);
        if (groups.length > GROUPS) {
            throw new IllegalArgumentException("Not a device ID: " + text);
        }
        byte[] bytes = new byte[16];
        int offset = (GROUPS - groups.length) * 4;
        for (String group : groups) {
            if (!group.matches("[0-9A-Fa-f]{1,8}")) {
                throw new IllegalArgumentException("Not a device ID: " + text);
            }
            long value = Long.parseLong(group, 16);
            for (int i = 3; i >= 0; i--) {
                bytes[offset + i] = (byte) value;
                value >>>= 8;
            }
            offset += 4;
        }
        return new DeviceID(bytes);
    }

    /**
     * Returns the next consecutive ID: this ID plus one as a 128-bit number (wrapping to zero
     * after all ones).
     */
    public DeviceID next() {
        byte[] next = bytes.clone();
        for (int i = next.length - 1; i >= 0; i--) {
            if (++next[i] != 0) {
                break;
            }
        }
        return new DeviceID(next);
    }

    /** Returns a copy of the 16 bytes of the ID, most significant first. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Returns the ID without its leading all-zero groups, keeping at least the last two groups:
     * "00000000-00000000-000000FF-FF000001" gives "000000FF-FF000001".
     */
    public String toShortString() {
        String[] groups = toString().split("-");
        int first = 0;
        while (first < GROUPS - 2 && groups[first].equals("00000000")) {
            first++;
        }
        return String.join("-", Arrays.copyOfRange(groups, first, GROUPS));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(35);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceID && Arrays.equals(bytes, ((DeviceID) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
