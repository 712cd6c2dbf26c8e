// Stand-in for the maker's web-service client library: an SCI data_service request to targets on the device.
package com.pelviza.client.sci;

import com.pelviza.client.DeviceCloudClient;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * {@code <data_service><requests><device_request target_name="...">payload</device_request>...</requests></data_service>}.
 */
public class DataServiceRequestBuilder extends SciRequestBuilder<DataServiceResponse> {

	private final Element dataService = DocumentHelper.createElement("data_service");
	private final Element requests = dataService.addElement("requests");

	DataServiceRequestBuilder(DeviceCloudClient client) {
		super(client, null, "data_service", DataServiceResponse::new);
	}

	/**
	 * @param payload the text sent to the target, or null for none
	 */
	public DataServiceRequestBuilder addTarget(String targetName, String payload) {
		Element request = requests.addElement("device_request").addAttribute("target_name", targetName);
		if (payload != null)
			request.setText(payload);
		return this;
	}

	@Override
	protected String payload() {
		return dataService.asXML();
	}
}
