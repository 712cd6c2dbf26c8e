// Stand-in for the maker's web-service client library: a request to update the firmware of devices.
package com.pelviza.client.resource;

public class FirmwareUpdateRequestResource {

	private TargetsResource targets;
	private String version;
	private Boolean wait_for_reconnect;

	public void setTargets(TargetsResource targets) {
		this.targets = targets;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setWaitForReconnect(boolean waitForReconnect) {
		this.wait_for_reconnect = waitForReconnect;
	}
}
