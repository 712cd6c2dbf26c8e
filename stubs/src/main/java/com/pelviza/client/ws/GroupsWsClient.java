// Stand-in for the maker's web-service client library: the device groups web service.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.GroupsResource;
import com.pelviza.client.resource.Page;

import org.apache.http.client.methods.HttpGet;

/**
 * {@code /ws/v<version>/groups}.
 */
public class GroupsWsClient extends AbstractWsClient {

	public GroupsWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/groups");
	}

	/**
	 * GET /inventory?cursor=...&amp;query=...&amp;orderby=...&amp;size=..., parameters that are
	 * null left out.
	 */
	public Page<GroupsResource> getInventory(String cursor, String query, String orderBy, Integer size) {
		return call(new HttpGet(uri("/inventory", "cursor", cursor, "query", query, "orderby", orderBy, "size", size)), null, pageOf(GroupsResource.class));
	}
}
