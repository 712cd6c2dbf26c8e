package com.pelviza.xbee.cloud.models;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.utils.CloudUtils;

/**
 * Represents a cloud account used and accessed via web services.
 */
public class CloudAccount implements IAccount {

	/**
	 * The default Digi Remote Manager host.
	 */
	private static final String DEFAULT_HOST = "remotemanager.pelviza.com";


	/**
	 * Wrapped {@code DeviceCloudClient} to perform cloud operations.
	 */
	private DeviceCloudClient client;

	/**
	 * Web view URL of Digi Remote Manager.
	 */
	private String webUrl;

	/**
	 * Class constructor. Instantiates a new {@code CloudAccount} object with the
	 * given parameters.
	 *
	 * @param host The account host or Device Cloud web service URL.
	 * @param user The account user name.
	 * @param password The account user password.
	 *
	 */
	public CloudAccount(final String host, final String user, final String password) {

		// Computed once from the given host. getWebUrl() returns this stored value, while
		// getHost() asks the client.
		webUrl = CloudUtils.normalizeUrl(host, "https://%s");
		this.client = new DeviceCloudClient(host, user, password);
	}

	@Override
	public AccountType getType() {
		return AccountType.DRM;
	}

	/**
	 * Returns the Digi Remote Manager user.
	 *
	 * @return The Digi Remote Manager user.
	 */
	@Override
	public String getUser() {
		return client.getUsername();
	}

	/**
	 * Returns the Digi Remote Manager password.
	 *
	 * @return The Digi Remote Manager password.
	 */
	@Override
	public String getPassword() {
		return client.getPassword();
	}

	/**
	 * Returns the Digi Remote Manager host.
	 *
	 * @return The Digi Remote Manager host.
	 */
	@Override
	public String getHost() {
		return client.getHost();
	}

	/**
	 * Returns the Digi Remote Manager web URL.
	 *
	 * @return The Digi Remote Manager web URL.
	 */
	@Override
	public String getWebUrl() {
		return webUrl;
	}

	@Override
	public String hasValidCredentials() {
		try {
			// Any call that completes without BadStatusException counts as valid credentials; the
			// returned user is discarded.
			client.getUsersClient("1").getUserByUsername(client.getUsername());
			return null;
		} catch (BadStatusException e) {
			// 401 and 403 map to localised messages; any other status returns the exception
			// message as is. Any non-null result means invalid.
			if (e.getStatusCode() == 401)
				return XBeeCloudAddon.getBundle().getString("error.authentication.credentials");
			else if (e.getStatusCode() == 403)
				return XBeeCloudAddon.getBundle().getString("error.authentication.unauthorized");

			return e.getMessage();
		}
	}

	/**
	 * Returns the underlying {@code DeviceCloudClient} used to communicate
	 * with the cloud.
	 *
	 * @return The underlying {@code DeviceCloudClient} used to communicate
	 *         with the cloud.
	 *
	 * @see DeviceCloudClient
	 */
	public DeviceCloudClient getClient() {
		return client;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Identity is the user name only, matching equals(): accounts with the same user on
		// different hosts are equal and hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((client == null) ? 0 : client.getUsername().hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CloudAccount))
			return false;
		CloudAccount other = (CloudAccount)obj;
		if (client == null) {
			if (other.client != null)
				return false;
		} else if (!client.getUsername().equals(other.client.getUsername()))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Without a client the default host name stands in for the user name.
		if (client == null) return DEFAULT_HOST;
		return client.getUsername();
	}
}
