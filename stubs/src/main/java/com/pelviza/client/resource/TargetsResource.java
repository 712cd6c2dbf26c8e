// Stand-in for the maker's web-service client library: the devices a run or an update targets.
package com.pelviza.client.resource;

import java.util.List;

public class TargetsResource {

	private List<String> devices;

	public static TargetsResource ofDevices(String... deviceIds) {
		TargetsResource targets = new TargetsResource();
		targets.devices = List.of(deviceIds);
		return targets;
	}
}
