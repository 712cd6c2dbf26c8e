// Stand-in for the maker's web-service client library: an HTTP answer with a status of 300 or more.
package com.pelviza.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Unchecked. The message holds the status and the start of the body; the whole body stays
 * readable through {@link #getEntityAsString()}.
 */
public class BadStatusException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final HttpEntity entity;

	/**
	 * @param entity the buffered response body, or null when there was none
	 */
	public BadStatusException(String message, int statusCode, HttpEntity entity) {
		super(message);
		this.statusCode = statusCode;
		this.entity = entity;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The body as UTF-8 text unless the response named another charset; null when there was none.
	 */
	public String getEntityAsString() throws IOException {
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}
}
