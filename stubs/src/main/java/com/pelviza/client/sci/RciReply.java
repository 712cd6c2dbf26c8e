// Stand-in for the maker's web-service client library: a device's rci_reply.
package com.pelviza.client.sci;

import org.dom4j.Element;
import org.dom4j.Node;

public class RciReply {

	private final Element reply;

	RciReply(Element reply) {
		this.reply = reply;
	}

	/**
	 * Whether an error element appears anywhere in the reply.
	 */
	public boolean isError() {
		return getErrorString() != null;
	}

	/**
	 * The first error element, {@code <error id="..."><desc>...</desc><hint>...</hint></error>}, or null.
	 */
	public String getErrorString() {
		Node error = reply.selectSingleNode(".//error");
		return error == null ? null : error.asXML();
	}

	/**
	 * The {@code <rci_reply>} element as the server sent it.
	 */
	public String getXML() {
		return reply.asXML();
	}
}
