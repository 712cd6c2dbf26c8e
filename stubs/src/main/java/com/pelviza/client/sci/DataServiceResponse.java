// Stand-in for the maker's web-service client library: a device's answer to a data_service request.
package com.pelviza.client.sci;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * {@code <data_service><requests><device_request target_name="..." status="0">answer</device_request>...</requests></data_service>};
 * status 0 is success.
 */
public class DataServiceResponse {

	private final Element dataService;

	DataServiceResponse(Element dataService) {
		this.dataService = dataService;
	}

	public static class DeviceRequest {

		private final Element request;

		DeviceRequest(Element request) {
			this.request = request;
		}

		public int getStatus() {
			return Integer.parseInt(request.attributeValue("status"));
		}
	}

	/**
	 * The first error element, or null.
	 */
	public String getErrorString() {
		Node error = dataService.selectSingleNode(".//error");
		return error == null ? null : error.asXML();
	}

	/**
	 * The answer of the first target, or null when there is none.
	 */
	public DeviceRequest getFirst() {
		Element request = (Element) dataService.selectSingleNode("requests/device_request");
		return request == null ? null : new DeviceRequest(request);
	}
}
