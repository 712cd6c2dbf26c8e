// Stand-in for the maker's web-service client library: SimpleHttpResponse over an HttpClient response.
package com.pelviza.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class SimpleHttpResponseImpl implements SimpleHttpResponse {

	private final HttpResponse response;

	/**
	 * @param response a response whose entity, if any, can be read more than once
	 * @param uri the requested URI (not needed here)
	 */
	public SimpleHttpResponseImpl(HttpResponse response, URI uri) {
		this.response = response;
	}

	@Override
	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	@Override
	public HttpEntity getEntity() {
		return response.getEntity();
	}

	@Override
	public HttpResponse getHttpResponse() {
		return response;
	}

	/**
	 * The body as UTF-8 text unless the response named another charset; "" when there was none.
	 */
	@Override
	public String getContentAsString() {
		try {
			return getEntity() == null ? "" : EntityUtils.toString(getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream getContent() throws IOException {
		return getEntity() == null ? new ByteArrayInputStream(new byte[0]) : getEntity().getContent();
	}
}
