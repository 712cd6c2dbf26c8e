// Stand-in for the maker's web-service client library: a finished HTTP exchange with its body buffered.
package com.pelviza.client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public interface SimpleHttpResponse {

	int getStatusCode();

	/**
	 * The body, or null when the response had none.
	 */
	HttpEntity getEntity();

	HttpResponse getHttpResponse();

	/**
	 * The body as text; an unreadable body throws UncheckedIOException.
	 */
	String getContentAsString();

	InputStream getContent() throws IOException;
}
