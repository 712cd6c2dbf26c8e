// Stand-in for the maker's web-service client library: a device's answer to a file download.
package com.pelviza.client.sci;

import org.dom4j.Element;

/**
 * {@code <get_file path="..."><data>base64</data></get_file>}.
 */
public class GetFileResponse extends FileSystemResponse {

	GetFileResponse(Element fileSystem) {
		super(fileSystem);
	}

	/**
	 * The file's bytes, or the error element when the download failed.
	 */
	public byte[] getData() {
		return data("get_file");
	}
}
