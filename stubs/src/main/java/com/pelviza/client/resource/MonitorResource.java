// Stand-in for the maker's web-service client library: a push monitor of the account.
package com.pelviza.client.resource;

public class MonitorResource {

	private Long id;
	private int port;

	public Long getID() {
		return id;
	}

	/**
	 * The server's TCP port that delivers this monitor's pushes.
	 */
	public int getPort() {
		return port;
	}
}
