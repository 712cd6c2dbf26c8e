// Stand-in for the maker's web-service client library: the files web service (files in named filesets).
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.FilesResource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * {@code /ws/v<version>/files}.
 */
public class FilesWsClient extends AbstractWsClient {

	public FilesWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/files");
	}

	/**
	 * PUT /inventory/{fileset}/{name} with the content as the body; reads and closes the stream.
	 */
	public FilesResource create(String fileset, String name, InputStream content, ContentType contentType) throws IOException {
		try (InputStream in = content) {
			return call(new HttpPut(uri("/inventory/" + fileset + "/" + name)), new ByteArrayEntity(IOUtils.toByteArray(in), contentType), type(FilesResource.class));
		}
	}

	/**
	 * DELETE /inventory/{fileset}/{name}.
	 */
	public void delete(String fileset, String name) {
		call(new HttpDelete(uri("/inventory/" + fileset + "/" + name)), null, null);
	}
}
