package com.pelviza.edpsim.facility.connection;

/**
 * Enum of the possible connection types to be reported in the Connection Report
 * 
 */
public enum ConnectionType {
	/**
	 * The byte goes into the Connection Report's type field; only Cellular is followed by speed
	 * and phone fields.
	 */
	Unknown((byte)0x00,"Unknown"),
	Ethernet((byte)0x01,"Ethernet"),
	Cellular((byte)0x02,"Cellular"),
	WiFi((byte)0x03,"WiFi"),
	WiMAX((byte)0x04,"WiMAX");
	
	private final byte edpType;
	private final String userValue;
	
	private ConnectionType(byte edpType, String userValue) {
		this.edpType = edpType;
		this.userValue = userValue;
	}
	
	public byte getEdpType() {
		return edpType;
	}
	
	public String getUserValue() {
		return userValue;
	}
}
