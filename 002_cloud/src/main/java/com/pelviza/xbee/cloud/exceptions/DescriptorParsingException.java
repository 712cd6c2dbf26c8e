/*
 * Checked exception for descriptor parsing failures that can wrap a cause, carry a message, or
 * both.
 */
package com.pelviza.xbee.cloud.exceptions;

public class DescriptorParsingException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public DescriptorParsingException(Throwable cause) {
		super(cause);
	}
	
	public DescriptorParsingException(String message) {
		super(message);
	}
	
	/**
	 * The parameters are in reverse order to the superclass call, which takes the message before
	 * the cause.
	 */
	public DescriptorParsingException(Throwable cause, String message) {
		super(message, cause);
	}
}
