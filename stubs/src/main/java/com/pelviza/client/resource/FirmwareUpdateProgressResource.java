// Stand-in for the maker's web-service client library: the progress reports of a firmware update.
package com.pelviza.client.resource;

import java.util.List;

public class FirmwareUpdateProgressResource {

	private List<FirmwareUpdateProgressEntryResource> progress;

	/**
	 * Latest first.
	 */
	public List<FirmwareUpdateProgressEntryResource> getProgress() {
		return progress;
	}
}
