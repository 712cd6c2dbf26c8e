// Stand-in for the maker's XBee library hex helpers the cloud add-on calls.
package com.pelviza.xbee.utils;

public class HexUtils {

	/**
	 * "1F0A" gives {0x1F, 0x0A}; an odd number of digits counts a leading zero, so "A" gives {0x0A}.
	 */
	public static byte[] hexStringToByteArray(String value) {
		String hex = value.length() % 2 == 0 ? value : "0" + value;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Upper-case hex with at least 2 * minBytes digits: (11, 1) gives "0B", (300, 1) gives "12C".
	 */
	public static String integerToHexString(int value, int minBytes) {
		return String.format("%0" + 2 * minBytes + "X", value);
	}
}
