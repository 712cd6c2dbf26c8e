// Stand-in for the maker's web-service client library: a firmware of the firmware catalog.
package com.pelviza.client.resource;

public class FirmwareResource {

	private String firmware_version;

	/**
	 * Dotted, for example "1.20.4.11".
	 */
	public String getFirmware_version() {
		return firmware_version;
	}
}
