// Stand-in for the maker's web-service client library: the server could not deliver an SCI request to the device.
package com.pelviza.client.sci;

/**
 * The SCI reply holds an error for the device itself (not connected, unknown, no answer in time);
 * the message is the error's text.
 */
public class DeliveryFailureException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeliveryFailureException(String message) {
		super(message);
	}
}
