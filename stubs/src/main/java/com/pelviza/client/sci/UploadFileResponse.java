// Stand-in for the maker's web-service client library: a device's answer to a file upload.
package com.pelviza.client.sci;

import org.dom4j.Element;

/**
 * {@code <put_file path="..."/>}.
 */
public class UploadFileResponse extends FileSystemResponse {

	UploadFileResponse(Element fileSystem) {
		super(fileSystem);
	}

	public boolean isError() {
		return error() != null;
	}

	/**
	 * The error element, or null.
	 */
	public String getError() {
		return error();
	}
}
