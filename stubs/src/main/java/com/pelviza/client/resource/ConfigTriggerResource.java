// Stand-in for the maker's web-service client library: a request to scan devices against their configuration now.
package com.pelviza.client.resource;

import java.util.Set;

public class ConfigTriggerResource {

	private Set<String> devices;

	public void setDevices(Set<String> devices) {
		this.devices = devices;
	}
}
