// Stand-in for the maker's web-service client library: the firmware catalog web service.
package com.pelviza.client.firmware;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.FirmwareResource;
import com.pelviza.client.resource.Page;
import com.pelviza.client.ws.AbstractWsClient;
import com.pelviza.client.ws.FirmwareWsBuilder;

import org.apache.http.client.methods.HttpGet;

/**
 * {@code /ws/v1/firmware}.
 */
public class FirmwareClient extends AbstractWsClient {

	public FirmwareClient(DeviceCloudClient client) {
		super(client, "/ws/v1/firmware");
	}

	/**
	 * GET /inventory?vendor_id=...&amp;type=...&amp;include_deprecated=...&amp;include_non_production=...&amp;artifact_id=....
	 */
	public Page<FirmwareResource> getFirmwareList(FirmwareWsBuilder filter) {
		return call(new HttpGet(uri("/inventory", filter.toQuery())), null, pageOf(FirmwareResource.class));
	}
}
