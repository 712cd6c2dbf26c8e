// Stand-in for the maker's web-service client library: the firmware updates web service.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.FirmwareUpdateProgressResource;
import com.pelviza.client.resource.FirmwareUpdateRequestResource;
import com.pelviza.client.resource.FirmwareUpdateResource;
import com.pelviza.client.resource.FirmwareUpdateResponseResource;
import com.pelviza.client.resource.Page;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * {@code /ws/v<version>/firmware_updates}.
 */
public class FirmwareUpdatesWsClient extends AbstractWsClient {

	public FirmwareUpdatesWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/firmware_updates");
	}

	/**
	 * POST /inventory; one item per target device.
	 */
	public Page<FirmwareUpdateResponseResource> runFirmwareUpdate(FirmwareUpdateRequestResource request) {
		return call(new HttpPost(uri("/inventory")), request, pageOf(FirmwareUpdateResponseResource.class));
	}

	/**
	 * GET /inventory/{deviceId}, the device's latest firmware update.
	 */
	public FirmwareUpdateResource getFirmwareUpdateByDeviceId(String deviceId) {
		return call(new HttpGet(uri("/inventory/" + deviceId)), null, type(FirmwareUpdateResource.class));
	}

	/**
	 * GET /progress/{id}.
	 */
	public FirmwareUpdateProgressResource getFirmwareUpdateProgress(long id) {
		return call(new HttpGet(uri("/progress/" + id)), null, type(FirmwareUpdateProgressResource.class));
	}
}
