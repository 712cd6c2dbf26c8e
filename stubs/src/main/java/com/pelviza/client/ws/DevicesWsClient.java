// Stand-in for the maker's web-service client library: the devices web service.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.DevicesResource;
import com.pelviza.client.resource.Page;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * {@code /ws/v<version>/devices}.
 */
public class DevicesWsClient extends AbstractWsClient {

	public DevicesWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/devices");
	}

	/**
	 * GET /inventory?query=..., the first page of the devices matching the query.
	 */
	public Page<DevicesResource> query(String query) {
		return query(query, null, null);
	}

	/**
	 * GET /inventory?query=...&amp;orderby=...&amp;cursor=..., parameters that are null left out.
	 */
	public Page<DevicesResource> query(String query, String orderBy, String cursor) {
		return call(new HttpGet(uri("/inventory", "query", query, "orderby", orderBy, "cursor", cursor)), null, pageOf(DevicesResource.class));
	}

	/**
	 * GET /inventory/{id}.
	 */
	public DevicesResource getDevice(String id) {
		return call(new HttpGet(uri("/inventory/" + id)), null, type(DevicesResource.class));
	}

	/**
	 * PUT /inventory/{id} with the fields to change.
	 */
	public DevicesResource update(String id, DevicesResource device) {
		return call(new HttpPut(uri("/inventory/" + id)), device, type(DevicesResource.class));
	}

	/**
	 * PUT /inventory/{id} with the fields to change as JSON text.
	 */
	public DevicesResource update(String id, String json) {
		return call(new HttpPut(uri("/inventory/" + id)), json, type(DevicesResource.class));
	}

	/**
	 * POST /inventory with the device (id, install code) to register; the page holds the device
	 * registered, or an item with error_message.
	 */
	public Page<DevicesResource> create(DevicesResource device) {
		return call(new HttpPost(uri("/inventory")), device, pageOf(DevicesResource.class));
	}
}
