/*
 * Checked exception for cloud operations that can carry a cause, a message, or both.
 */
package com.pelviza.xbee.cloud.exceptions;

public class CloudException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public CloudException(Throwable cause) {
		super(cause);
	}
	
	public CloudException(String message) {
		super(message);
	}
	
	/**
	 * The cause is taken first here, but the superclass wants the message first, so the order is
	 * swapped.
	 */
	public CloudException(Throwable cause, String message) {
		super(message, cause);
	}
}
