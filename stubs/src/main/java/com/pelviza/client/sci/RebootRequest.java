// Stand-in for the maker's web-service client library: an SCI request to reboot the device.
package com.pelviza.client.sci;

public class RebootRequest {

	private RebootRequest() {
	}

	public static RebootRequest createRebootRequest() {
		return new RebootRequest();
	}

	String asXML() {
		return "<reboot/>";
	}
}
