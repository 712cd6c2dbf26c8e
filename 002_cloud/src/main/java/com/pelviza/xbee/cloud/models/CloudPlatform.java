package com.pelviza.xbee.cloud.models;

import java.util.regex.Pattern;

/**
 * This enum represents all the devices platforms supported by the cloud interface.
 */
public enum CloudPlatform {
	
	/**
	 * XBee3 Cellular reporting device type.
	 */
	XBEE_CELLULAR(4261412870L, "XBee3? (Cellular|Global|North America) .*"),
	
	/**
	 * Digi Gateway IX15 reporting device type.
	 */
	GATEWAY_IX15(4261412874L, "Digi IX15");
	
	private long vendorId;
	private String typeRegex;
	
	/**
	 * Class constructor. Creates a new instance of {@code CloudPlatform}.
	 * 
	 * @param vendorId The device type vendor id.
	 * @param typeRegex Regular expression for filtering devices.
	 */
	private CloudPlatform(long vendorId, String typeRegex) {
		this.vendorId = vendorId;
		this.typeRegex = typeRegex;
	}
	
	/**
	 * Returns the device type vendor id.
	 * 
	 * @return The device type vendor id.
	 */
	public long getVendorId() {
		return vendorId;
	}
	
	/**
	 * Returns the regular expression that filters devices by platform.
	 * 
	 * @return The regular expression in String format. 
	 */
	public String getTypeRegex() {
		return typeRegex;
	}
	
	/**
	 * Checks if the provided type matches the filtering expression of the 
	 * platform.
	 * 
	 * @param type The type to check matching.
	 * 
	 * @return {@code true} if the type matches the platform filter, 
	 *         {@code false} otherwise.
	 */
	public boolean matchesType(String type) {
		// This is a full match, not a search. "XBee3 Global LTE" matches XBEE_CELLULAR, but "XBee3
		// Global" does not, because a space must follow the family word. "Digi IX15 LTE" does not
		// match GATEWAY_IX15. A null type throws NullPointerException.
		return Pattern.matches(typeRegex, type);
	}
}
