package com.pelviza.xbee.cloud.models;

import com.pelviza.client.BadStatusException;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.iotsuite.IotSuiteWsClient;
import com.pelviza.xbee.cloud.utils.CloudUtils;

import java.util.Objects;

/**
 * Represents an account used and accessed via web services.
 */
public class IoTSuiteAccount implements IAccount {

	/**
	 * IoT Suite web services client
	 */
	private IotSuiteWsClient client;

	/**
	 * Web view URL of IoT Suite.
	 */
	private String webUrl;

	private String host;

	/**
	 * Class constructor. Instantiates a new {@code IoTSuiteAccount} object with the
	 * given parameters.
	 *
	 * @param hostName The account host.
	 * @param user The account user name.
	 * @param password The account user password.
	 *
	 */
	public IoTSuiteAccount(String hostName, String user, String password) {
		// The host and user are trimmed, and blank values throw IllegalArgumentException. A null
		// password throws NullPointerException, while an empty password is accepted.
		this.host = requireNonBlank(hostName, "host");
		String username = requireNonBlank(user,"user");
		String pwd = Objects.requireNonNull(password, "password");
		this.webUrl = CloudUtils.normalizeUrl(host, "https://%s");
		// The API host prefixes "api." to the trimmed host, for example "iot.host" becomes
		// "api.iot.host". The web URL uses the host itself.
		this.client = new IotSuiteWsClient(String.format("api.%s", host), username, pwd);

	}

	/**
	 * Returns this account type: IoT Suite.
	 *
	 * @return This account type: IoT Suite.
	 */
	@Override
	public AccountType getType() {
		return AccountType.IOT_SUITE;
	}

	/**
	 * Returns the IoT Suite user.
	 *
	 * @return The IoT Suite user.
	 */
	@Override
	public String getUser() {
		return client.getUsername();
	}

	/**
	 * Returns the IoT Suite password.
	 *
	 * @return The IoT Suite password.
	 */
	@Override
	public String getPassword() {
		return client.getPassword();
	}

	/**
	 * Returns the IoT Suite host.
	 *
	 * @return The IoT Suite host.
	 */
	@Override
	public String getHost() {
		return host;
	}

	/**
	 * Returns the IoT Suite web URL.
	 *
	 * @return The IoT Suite web URL.
	 */
	@Override
	public String getWebUrl() {
		return webUrl;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IoTSuiteAccount)) return false;
		IoTSuiteAccount that = (IoTSuiteAccount) o;
		// Equality uses the user name and the trimmed host, unlike CloudAccount, which compares
		// the user name only.
		return Objects.equals(client.getUsername(), that.client.getUsername()) && Objects.equals(host, that.host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(client.getUsername(), host);
	}

	@Override
	public String toString() {
		return client.getUsername() == null ? "" : client.getUsername();
	}

	/**
	 * Returns the underlying {@code IotSuiteWsClient} used to communicate
	 * with the cloud.
	 *
	 * @return The underlying {@code IotSuiteWsClient} used to communicate
	 *         with the cloud.
	 *
	 * @see IotSuiteWsClient
	 */
	public IotSuiteWsClient getClient() {
		return client;
	}

	/**
	 * Checks whether the account credentials are valid.
	 *
	 * @return {@code null} if the credentials are valid, otherwise an error
	 *         message describing why they are not.
	 */
	@Override
	public String hasValidCredentials() {
		try {
			// checkCredentials() returns false on any CloudException, so a network failure also
			// yields the credentials message here.
			if (!client.checkCredentials())
				return XBeeCloudAddon.getBundle().getString("error.authentication.credentials");
			return null;
		} catch (BadStatusException e) {
			if (e.getStatusCode() == 401)
				return XBeeCloudAddon.getBundle().getString("error.authentication.credentials");

			return e.getMessage();
		}
	}

	/**
	 * Returns {@code s} trimmed when non-null and not blank, otherwise throws
	 * {@link IllegalArgumentException}.
	 */
	private static String requireNonBlank(String s, String name) {
		// Whitespace-only input counts as blank; the stored value is the trimmed one.
		if (s == null || s.trim().isEmpty()) {
			throw new IllegalArgumentException(name + " must not be null or blank");
		}
		return s.trim();
	}
}
