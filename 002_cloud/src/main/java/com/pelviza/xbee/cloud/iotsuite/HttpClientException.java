/*
 * Unchecked exception for HTTP client failures, with an optional wrapped cause.
 */
package com.pelviza.xbee.cloud.iotsuite;

public class HttpClientException extends RuntimeException {
	private static final long serialVersionUID = -7568630592203421219L;

	public HttpClientException(String msg) {
		super(msg);
	}
	
	public HttpClientException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
