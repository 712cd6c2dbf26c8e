// Stand-in for the maker's web-service client library: the device answered an SCI request with something else than the reply asked for.
package com.pelviza.client.sci;

/**
 * The message is the device's part of the SCI reply.
 */
public class DeviceErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceErrorException(String message) {
		super(message);
	}
}
