// Stand-in for the maker's web-service client library: the answer to a reboot request.
package com.pelviza.client.sci;

import org.dom4j.Element;

public class RebootResponse {

	private final Element reboot;

	RebootResponse(Element reboot) {
		this.reboot = reboot;
	}

	/**
	 * {@code <reboot/>}, or {@code <reboot><error ...>...</error></reboot>} when it failed.
	 */
	public String getXML() {
		return reboot.asXML();
	}
}
