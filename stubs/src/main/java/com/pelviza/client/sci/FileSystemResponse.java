// Stand-in for the maker's web-service client library: the common part of a device's file_system replies.
package com.pelviza.client.sci;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * {@code <file_system><commands><command path="...">...</command></commands></file_system>}, a
 * failed command holding {@code <error id="..."><desc>...</desc></error>}.
 */
abstract class FileSystemResponse {

	final Element fileSystem;

	FileSystemResponse(Element fileSystem) {
		this.fileSystem = fileSystem;
	}

	/**
	 * The first error element, or null.
	 */
	String error() {
		Node error = fileSystem.selectSingleNode(".//error");
		return error == null ? null : error.asXML();
	}

	/**
	 * The command's base64 data element decoded; without one the error element, or no bytes.
	 */
	byte[] data(String command) {
		Node data = fileSystem.selectSingleNode("commands/" + command + "/data");
		if (data != null)
			return Base64.getMimeDecoder().decode(data.getText());
		return error() == null ? new byte[0] : error().getBytes(StandardCharsets.UTF_8);
	}
}
