// Stand-in for the maker's web-service client library: one progress report of a firmware update.
package com.pelviza.client.resource;

public class FirmwareUpdateProgressEntryResource {

	private int status;
	private String message;

	/**
	 * Percent done.
	 */
	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
