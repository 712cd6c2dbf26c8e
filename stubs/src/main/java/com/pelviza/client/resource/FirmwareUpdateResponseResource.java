// Stand-in for the maker's web-service client library: the answer for one device to a firmware update request.
package com.pelviza.client.resource;

public class FirmwareUpdateResponseResource {

	private long id;
	private String error;

	/**
	 * The id of the firmware update started.
	 */
	public long getId() {
		return id;
	}

	public boolean isError() {
		return error != null;
	}

	public String getError() {
		return error;
	}
}
