// Stand-in for the maker's XBee library byte helpers the cloud add-on calls.
package com.pelviza.xbee.utils;

public class ByteUtils {

	/**
	 * Big-endian: {0x01, 0x02} gives 258. Only the last four bytes count.
	 */
	public static int byteArrayToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes)
			value = value << 8 | b & 0xFF;
		return value;
	}

	public static boolean isBitEnabled(int value, int bit) {
		return (value >> bit & 1) == 1;
	}
}
