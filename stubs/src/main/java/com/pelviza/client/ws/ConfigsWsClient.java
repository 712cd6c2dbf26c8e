// Stand-in for the maker's web-service client library: the configurations web service.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.ConfigResource;
import com.pelviza.client.resource.ConfigTriggerResource;
import com.pelviza.client.resource.Page;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * {@code /ws/v<version>/configs}.
 */
public class ConfigsWsClient extends AbstractWsClient {

	public ConfigsWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/configs");
	}

	/**
	 * GET /inventory?query=....
	 */
	public Page<ConfigResource> getConfigs(String query) {
		return call(new HttpGet(uri("/inventory", "query", query)), null, pageOf(ConfigResource.class));
	}

	/**
	 * POST /inventory; a second enabled configuration for the same groups, vendor and type gives a
	 * 400 whose error_message says "enabled config ... already exists".
	 */
	public ConfigResource create(ConfigResource config) {
		return call(new HttpPost(uri("/inventory")), config, type(ConfigResource.class));
	}

	/**
	 * PUT /inventory/{id} with the fields to change.
	 */
	public ConfigResource update(ConfigResource config) {
		return call(new HttpPut(uri("/inventory/" + config.getId())), config, type(ConfigResource.class));
	}

	/**
	 * POST /scan: scans the devices against the enabled configuration that matches each one.
	 */
	public void scanNow(ConfigTriggerResource trigger) {
		call(new HttpPost(uri("/scan")), trigger, null);
	}
}
