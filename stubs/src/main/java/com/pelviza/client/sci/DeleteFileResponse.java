// Stand-in for the maker's web-service client library: a device's answer to a file removal.
package com.pelviza.client.sci;

import org.dom4j.Element;

/**
 * {@code <rm path="..."/>}.
 */
public class DeleteFileResponse extends FileSystemResponse {

	DeleteFileResponse(Element fileSystem) {
		super(fileSystem);
	}

	/**
	 * No bytes, or the error element when the removal failed.
	 */
	public byte[] getData() {
		return data("rm");
	}
}
