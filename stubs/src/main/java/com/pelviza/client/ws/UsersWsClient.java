// Stand-in for the maker's web-service client library: the users web service.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.UsersResource;

import org.apache.http.client.methods.HttpGet;

/**
 * {@code /ws/v<version>/users}.
 */
public class UsersWsClient extends AbstractWsClient {

	public UsersWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/users");
	}

	/**
	 * GET /inventory/{username}.
	 */
	public UsersResource getUserByUsername(String username) {
		return call(new HttpGet(uri("/inventory/" + username)), null, type(UsersResource.class));
	}
}
