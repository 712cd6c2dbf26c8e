package com.pelviza.xbee.cloud.iotsuite;

import com.pelviza.client.AsyncHttpClient;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IoT Suite asynchronous HTTP web services client.
 *
 */
public class IotSuiteWsClient {

	private static final Logger log = LoggerFactory.getLogger(IotSuiteWsClient.class);

	private String host = null;

	private String username = null;
	private String password = null;

	/**
	 * URI to access IoT Suite web services
	 */
	private final URI uri;

	/**
	 * Internal reactor used to provide non-blocking asynchronous HTTP facilities.
	 */
	private ConnectingIOReactor ioReactor;

	/**
	 * Cookie storage to allow sharing of session cookies.
	 */
	private final CookieStore cookieStore = new BasicCookieStore();

	/**
	 * HTTP client delegate to perform asynchronous HTTP operations.
	 */
	protected AsyncHttpClient httpClient = null;

	/**
	 * IoT Suite session to manage session-related HTTP requests.
	 */
	private IotSuiteSession iotSuiteSession;

	/**
	 * IoT Suite REST client.
	 */
	private EsimsWsClient esimsWsClient;

	/**
	 * Web services client constructor.
	 *
	 * @param hostname The IoT Suite API hostname.
	 * @param username The IoT Suite account username.
	 * @param password The IoT Suite account password.
	 */
	public IotSuiteWsClient(final String hostname, final String username, final String password) {
		// Defaults: https, a 180000 ms (3 minute) socket timeout and no extra default headers.
		this(hostname, true, username, password, 180000, null);
	}

	/**
	 * Web services client constructor.
	 *
	 * @param hostname The IoT Suite API hostname.
	 * @param secure Whether to use secure SSL connections (https) or not (http).
	 * @param username The IoT Suite account username.
	 * @param password The IoT Suite account password.
	 * @param soTimeout The default connection socket timeout value in milliseconds.
	 * @param defaultHeaders Default headers which will be sent in HTTP requests.
	 */
	public IotSuiteWsClient(final String hostname, boolean secure, final String username, final String password, int soTimeout, final Collection<Header> defaultHeaders) {
		this.host = hostname;
		this.username = username;
		this.password = password;

		URIBuilder builder = new URIBuilder();
		builder.setScheme(secure ? "https" : "http");
		builder.setHost(hostname);
		// Base URI of the REST clients. The session's auth paths are absolute, so they resolve
		// outside this /v3/ path.
		builder.setPath("/v3/");

		try {
			this.uri = builder.build();
		} catch (URISyntaxException e) {
			// Rethrown unchecked so the constructor declares no checked exception.
			throw new IllegalArgumentException("Invalid hostname specified", e);
		}

		//setup io reactor config
		IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
				.setIoThreadCount(Runtime.getRuntime().availableProcessors())
				.setConnectTimeout(60000) // 60s
				.setSoTimeout(soTimeout)
				.build();

		// setup io reactor threads
		try {
			// Daemon threads, so the reactor never keeps the JVM alive if shutdown() is not
			// called.
			ThreadFactory threadFactory = new ThreadFactoryBuilder()
					.setNameFormat("async-http-io-reactor-%d")
					.setDaemon(true)
					.build();
			// One IO thread per available processor. The connect timeout is fixed at 60 s and the
			// socket timeout comes from soTimeout.
			ioReactor = new DefaultConnectingIOReactor(ioReactorConfig, threadFactory);

		} catch (IOReactorException e) {
			// catch as runtime exception to not pollute apis.
			throw new RuntimeException(e);
		}

		// create pooling connection manager
		PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(ioReactor);
		// set total connections
		connectionManager.setMaxTotal(100);
		// set connections per host
		connectionManager.setDefaultMaxPerRoute(20);

		// init http async client and set custom connection manager and executor
		HttpHost target = new HttpHost(hostname, -1, secure ? "https" : "http");
		// Port -1 leaves the port to the scheme default (443 for https, 80 for http).
		connectionManager.setConnectionConfig(target, ConnectionConfig.DEFAULT);

		HttpAsyncClientBuilder httpAsyncClientBuilder = HttpAsyncClients.custom()
				.setConnectionManager(connectionManager);

		// A null collection means no extra headers. The caller's collection is copied into a new
		// list.
		ArrayList<Header> headers = defaultHeaders == null ? Lists.newArrayList() : Lists.newArrayList(defaultHeaders);
		// The shared cookie store is the client default, so cookies set by any response are
		// visible through getCookie() and getCookies() and removed by clearCookies().
		CloseableHttpAsyncClient asyncClient = httpAsyncClientBuilder
				.setThreadFactory(new ThreadFactoryBuilder()
						.setNameFormat("async-http-%d")
						.setDaemon(true)
						.build())
				.setDefaultHeaders(headers)
				.setDefaultCookieStore(cookieStore)
				.build();
		// Started once here, before any request can be submitted through httpClient.
		asyncClient.start();

		httpClient = new AsyncHttpClientImpl(asyncClient, target);
	}

	/**
	 * Returns this web services client's username.
	 *
	 * @return The client username.
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * Returns this web services client's password.
	 *
	 * @return The client password.
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Returns this web services client's host.
	 *
	 * @return The client host.
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Checks whether the IoT Suite credentials are valid against the IoT Suite API.
	 *
	 * Implementation is delegated to the associated {@link IotSuiteSession}, so
	 * that a session-based flow is used: The session is opened to obtain a
	 * token and then closed, unless it was already open.
	 *
	 * @return {@code true} if the IoT Suite credentials are valid, {@code false}
	 *         if IoT Suite authentication failed.
	 */
	public boolean checkCredentials() {
		// Works on the shared session. If it is already open, open() does nothing and the session
		// is left open for the clients that share it.
		IotSuiteSession session = getSession();
		boolean wasOpen = session.isOpen();
		try {
			session.open();
		} catch (CloudException e) {
			log.debug(e.getMessage());
			// Any CloudException gives false, whether the credentials were rejected or the request
			// failed.
			return false;
		} finally {
			// After a failed open() the session is not open, so close() only runs after a
			// successful login of this call.
			try {
				if (!wasOpen && session.isOpen())
					session.close();
			} catch (Exception ignored) {}
		}
		return true;
	}

	/**
	 * Returns the eSIMs web services client, lazily creating it if needed.
	 *
	 * @return The eSIMs web services client.
	 */
	public synchronized EsimsWsClient getEsimsClient() {
		if (esimsWsClient == null)
			esimsWsClient = new EsimsWsClient(httpClient, uri, getSession());
		return esimsWsClient;
	}

	/**
	 * Returns the IoT Suite session associated with this client, lazily creating
	 * it if needed.
	 *
	 * The session is created with the web services client username/password and
	 * shares the same HTTP client and cookie store as the REST clients.
	 *
	 * A newly created session is in a closed state. It must be explicitly opened
	 * (with {@link IotSuiteSession#open()}) before it can be used.
	 *
	 * @return The shared IoT Suite session.
	 *
	 * @see IotSuiteSession
	 */
	public synchronized IotSuiteSession getSession() {
		// Synchronized, so concurrent callers get the same session instance and the eSIMs client
		// shares it.
		if (iotSuiteSession == null)
			iotSuiteSession = new IotSuiteSession(httpClient, uri, username, password, cookieStore);
		return iotSuiteSession;
	}

	/**
	 * Closes the IoT Suite session gracefully and releases any associated resources.
	 * If a session is open it is closed (revoking the remote session token, see
	 * {@link IotSuiteSession#close()}) and the session reference is cleared so that
	 * a subsequent call to {@link #getSession()} creates a new one.
	 */
	public synchronized void closeSession() {
		// A session that was created but never opened is kept, not discarded.
		if (iotSuiteSession == null || !iotSuiteSession.isOpen())
			return;
		try {
			iotSuiteSession.close();
		} catch (Exception e) {
			log.debug("Error closing session", e);
		}
		// Cleared only after closing, so the next getSession() builds a fresh session with the
		// same credentials.
		iotSuiteSession = null;
	}

	/**
	 * Shuts down this client and release all its associated acquired resources.
	 */
	public void shutdown() {
		// The session is closed first because revoking its token needs the HTTP client that is
		// shut down next.
		closeSession();
		try {
			if (httpClient != null)
				httpClient.shutdown();
		} catch (Exception e) {
			log.debug("Error shutting down HTTP client", e);
		}
		// After this, getSession() with no cached session throws IllegalArgumentException, because
		// the session constructor rejects a null client.
		httpClient = null;
		try {
			if (ioReactor != null)
				ioReactor.shutdown();
		} catch (Exception e) {
			log.debug("Error shutting down IO reactor", e);
		}
		ioReactor = null;
	}

	/**
	 * Clears all stored cookies.
	 */
	public void clearCookies() {
		this.cookieStore.clear();
	}

	/**
	 * Returns the first {@code Cookie} with the specified name.
	 *
	 * @param cookieName The name of the cookie to return.
	 *
	 * @return An {@code Optional} wrapping the first cookie found with the
	 *         specified name if any, {@code Optional.empty()} otherwise.
	 */
	public Optional<Cookie> getCookie(String cookieName) {
		// A null cookieName throws NullPointerException as soon as any cookie is stored.
		return this.cookieStore.getCookies().stream().filter(cookie -> cookieName.equals(cookie.getName())).findFirst();
	}

	/**
	 * Returns all {@code Cookies}.
	 *
	 * @return {@code List} of all available {@code Cookie} objects.
	 */
	public List<Cookie> getCookies() {
		return this.cookieStore.getCookies();
	}
	
}
