// Stand-in for the maker's web-service client library: a firmware update of a device and its state.
package com.pelviza.client.resource;

public class FirmwareUpdateResource {

	private long id;
	private String status;
	private String error_message;

	public long getId() {
		return id;
	}

	/**
	 * "active" until it ends as "successful", "failed" or "canceled".
	 */
	public String getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return error_message;
	}
}
