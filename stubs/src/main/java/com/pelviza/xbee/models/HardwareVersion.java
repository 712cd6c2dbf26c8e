// Stand-in for the maker's XBee library hardware version (the HV value of a module).
package com.pelviza.xbee.models;

public class HardwareVersion {

	private final int value;

	private HardwareVersion(int value) {
		this.value = value;
	}

	public static HardwareVersion get(byte value) {
		return new HardwareVersion(value & 0xFF);
	}

	public int getValue() {
		return value;
	}
}
