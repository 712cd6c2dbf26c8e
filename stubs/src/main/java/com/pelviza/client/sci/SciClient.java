// Stand-in for the maker's web-service client library: SCI requests to devices through /ws/sci.
package com.pelviza.client.sci;

import com.pelviza.client.DeviceCloudClient;

import java.util.Base64;
import java.util.function.Function;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Each prepare method gives a request to run with {@code execute(deviceId)}; see
 * {@link SciRequestBuilder} for the envelope.
 */
public class SciClient {

	private final DeviceCloudClient client;

	public SciClient(DeviceCloudClient client) {
		this.client = client;
	}

	public RciRequestBuilder prepareRciRequest(RciRequest request) {
		return new RciRequestBuilder(client, request);
	}

	/**
	 * {@code <ls path="..."/>}.
	 */
	public SciRequestBuilder<ListFilesResponse> prepareListFilesRequest(String path) {
		return fileSystem("ls", path, null, ListFilesResponse::new);
	}

	/**
	 * {@code <get_file path="..."/>}.
	 */
	public SciRequestBuilder<GetFileResponse> prepareGetFileRequest(String path) {
		return fileSystem("get_file", path, null, GetFileResponse::new);
	}

	/**
	 * {@code <put_file path="..."><data>base64</data></put_file>}.
	 */
	public SciRequestBuilder<UploadFileResponse> prepareUploadFileRequest(String path, byte[] data) {
		return fileSystem("put_file", path, data, UploadFileResponse::new);
	}

	/**
	 * {@code <rm path="..."/>}.
	 */
	public SciRequestBuilder<DeleteFileResponse> prepareDeleteFileRequest(String path) {
		return fileSystem("rm", path, null, DeleteFileResponse::new);
	}

	public SciRequestBuilder<RebootResponse> prepareDeviceReboot(RebootRequest request) {
		return new SciRequestBuilder<>(client, request.asXML(), "reboot", RebootResponse::new);
	}

	public DataServiceRequestBuilder prepareDataServiceRequest() {
		return new DataServiceRequestBuilder(client);
	}

	/**
	 * {@code <file_system><commands><command path="...">[<data>base64</data>]</command></commands></file_system>}.
	 */
	private <R> SciRequestBuilder<R> fileSystem(String command, String path, byte[] data, Function<Element, R> parser) {
		Element fileSystem = DocumentHelper.createElement("file_system");
		Element element = fileSystem.addElement("commands").addElement(command).addAttribute("path", path);
		if (data != null)
			element.addElement("data").setText(Base64.getEncoder().encodeToString(data));
		return new SciRequestBuilder<>(client, fileSystem.asXML(), "file_system", parser);
	}
}
