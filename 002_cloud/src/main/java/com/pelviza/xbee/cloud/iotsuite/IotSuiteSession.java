package com.pelviza.xbee.cloud.iotsuite;

import com.pelviza.client.AsyncHttpClient;
import com.pelviza.client.SimpleHttpResponse;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an IoT Suite session.
 *
 * A session is authenticated with a username and password and
 * must be opened explicitly with {@link #open()} before it can be used. Opening the
 * session performs a login POST to the {@code /auth/token} endpoint and stores the
 * resulting bearer token and the account id (parsed from the login response) which will
 * be used for subsequent IoT Suite REST API calls.
 *
 * Calling {@link #close()} revokes the remote session token and clears the local
 * state. Closing an already closed session is a no-op.
 *
 * This class is thread-safe: The state changes are synchronized.
 */
public class IotSuiteSession {

	private static final Logger log = LoggerFactory.getLogger(IotSuiteSession.class);

	/**
	 * One shared mapper serialises the request bodies and parses the login response for every
	 * session.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Both paths start with '/', so resolve() replaces the base path instead of appending to it.
	 * With a base path of /v3/ the login goes to /auth/token, not /v3/auth/token.
	 */
	private static final String AUTH_TOKEN_PATH = "/auth/token";
	private static final String AUTH_REVOKE_PATH = "/auth/revoke-token";

	private final AsyncHttpClient httpClient;
	private final URI baseUri;
	private final String username;
	private final String password;
	private final CookieStore cookieStore;

	/**
	 * isOpen, token and accountId change only inside synchronized methods and together: isOpen is
	 * true exactly when token and accountId are both set.
	 */
	private boolean isOpen;
	private String token;
	private String accountId;

	/**
	 * Constructor.
	 *
	 * @param httpClient The shared asynchronous HTTP client.
	 * @param baseUri The base URI of the IoT Suite API.
	 * @param username The user name to login with.
	 * @param password The password to login with.
	 * @param cookieStore The cookie store used to manage session cookies.
	 *
	 * @throws IllegalArgumentException if the HTTP client, the base URI, the user name
	 *                                  or the password is {@code null}.
	 */
	public IotSuiteSession(AsyncHttpClient httpClient, URI baseUri, String username, String password, CookieStore cookieStore) {
		if (httpClient == null)
			throw new IllegalArgumentException("httpClient cannot be null");
		if (baseUri == null)
			throw new IllegalArgumentException("baseUri cannot be null");
		if (username == null || password == null)
			throw new IllegalArgumentException("username and password cannot be null");
		this.httpClient = httpClient;
		this.baseUri = baseUri;
		this.username = username;
		this.password = password;
		this.cookieStore = cookieStore;
		this.isOpen = false;
	}

	/**
	 * Opens the session by performing a login to the IoT Suite API.
	 *
	 * A login POST is performed against {@code /auth/token} with a JSON payload
	 * {@code {"username":..,"password":..}}. The {@code token} value is parsed from
	 * the response and used as the bearer token of subsequent requests. The account id
	 * is parsed from the {@code user.permissions[0].accountId} field of the response.
	 *
	 * Opening an already open session is a no-op (reuse the existing token/session).
	 *
	 * @throws CloudException if authentication fails or any cloud communication error occurs.
	 */
	public synchronized void open() throws CloudException {
		if (isOpen) {
			log.debug("Session is already open, skipping login.");
			return;
		}
		try {
			URI authUri = baseUri.resolve(AUTH_TOKEN_PATH);
			StringEntity request = new StringEntity(MAPPER.writeValueAsString(new AuthTokenRequest(username, password)),
					StandardCharsets.UTF_8);
			request.setContentType("application/json");

			// The login carries no Authorization header; the credentials travel only in the JSON
			// body.
			SimpleHttpResponse response = httpClient.post(authUri, request, new Header[] {});
			// A response without an entity becomes an empty string, which Jackson rejects with an
			// IOException, reported as a CloudException.
			String responseBody = response.getEntity() != null
					? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
			AuthTokenResponse authTokenResponse = MAPPER.readValue(responseBody, AuthTokenResponse.class);
			// Unknown fields are ignored, so a response that parses but has no token reaches this
			// check instead of failing to parse.
			if (authTokenResponse.token == null || authTokenResponse.token.isEmpty())
				throw new CloudException("Login response did not contain a token");

			// Extract the accountId from user.permissions[0].accountId
			if (authTokenResponse.user == null
					|| authTokenResponse.user.permissions == null
					|| authTokenResponse.user.permissions.isEmpty()
					|| authTokenResponse.user.permissions.get(0).accountId == null
					|| authTokenResponse.user.permissions.get(0).accountId.isEmpty()) {
				throw new CloudException("Login response did not contain any account permissions");
			}
			// State is assigned only after every check passes, so a failed login leaves the
			// session closed with no partial token or account id.
			token = authTokenResponse.token;
			accountId = authTokenResponse.user.permissions.get(0).accountId;
			isOpen = true;
			log.debug("Session opened successfully. Using accountId={}", accountId);
		} catch (HttpClientException e) {
			throw new CloudException(e, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new CloudException(e, "Error encoding auth token request payload");
		} catch (IOException e) {
			throw new CloudException(e, "Error communicating with /auth/token endpoint or parsing response");
		}
	}

	/**
	 * Closes the session locally and remotely by performing a post to
	 * the IoT Suite {@code /auth/revoke-token} endpoint. The request payload is a JSON
	 * object {@code {"accountId": <AccountId>}} containing the accountId of the account
	 * used to open the session. The request is authenticated using the token
	 * currently in use (sent as a bearer token). Whether or not the revocation
	 * succeeds, the local session state (token, accountId) is cleared and the
	 * session is no longer open.
	 *
	 * Closing an already closed session is a no-op.
	 *
	 * Failures to revoke the remote session are logged as warnings, but swallowed.
	 */
	public synchronized void close() {
		if (!isOpen)
			return; // already closed
		try {
			URI revokeUri = baseUri.resolve(AUTH_REVOKE_PATH);
			StringEntity request = new StringEntity(MAPPER.writeValueAsString(new RevokeTokenRequest(accountId)),
					StandardCharsets.UTF_8);
			request.setContentType("application/json");
			// add token bearer header
			Header[] defaultHeaders = {new BasicHeader("Authorization", "Bearer " + token)};
			// The revoke response is not inspected; only a thrown exception is treated as a failed
			// revocation.
			httpClient.post(revokeUri, request, defaultHeaders);
			log.debug("Session token revoked successfully.");
		} catch (Exception e) {
			// Swallow: session will be closed locally anyway
			log.warn("Error revoking IoT Suite token, session will be closed locally anyway", e);
		} finally {
			// Cleared in finally, so even a failure while building the request leaves the session
			// closed and a later open() logs in again.
			token = null;
			accountId = null;
			isOpen = false;
		}
	}

	/**
	 * Returns whether the session is open (a login was performed and not yet closed).
	 *
	 * @return {@code true} if the session is open, {@code false} otherwise.
	 */
	public synchronized boolean isOpen() {
		return isOpen;
	}

	/**
	 * Returns the bearer token of the current session, or {@code null} if it is not open.
	 *
	 * @return the bearer token of the current session or {@code null} if it is not open.
	 */
	public synchronized String getToken() {
		if (!isOpen || token == null)
			return null;
		return token;
	}

	/**
	 * Returns the account id associated with the current session, or {@code null} if it is not open.
	 *
	 * @return the account id associated with the current session or {@code null} if it is not open.
	 */
	public synchronized String getAccountId() {
		if (!isOpen || accountId == null)
			return null;
		return accountId;
	}

	/**
	 * Serialised through its public fields, so the field names are the JSON keys of the login
	 * body.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class AuthTokenRequest {

		public String username;
		public String password;

		public AuthTokenRequest(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	/**
	 * Only token and user.permissions[].accountId are mapped; every other field of the login
	 * response is dropped.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class AuthTokenResponse {

		public String token;
		public User user;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class User {

		public List<Permission> permissions;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Permission {

		public String accountId;
	}

	/**
	 * The field name becomes the only key of the revoke body: {"accountId": ...}.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class RevokeTokenRequest {
		public String accountId;

		public RevokeTokenRequest(String accountId) {
			this.accountId = accountId;
		}
	}
}
