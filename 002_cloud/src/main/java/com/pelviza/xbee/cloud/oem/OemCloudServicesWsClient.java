/*
 * Posts eSIM transfer requests as JSON over HTTPS to one host's /ws/ endpoint. Each request
 * identifies the eSIM by either ICCID or EID and carries a token. The constructor builds an async
 * I/O reactor with daemon threads and a pooled connection manager, starts an async client and
 * wraps it in AsyncHttpClientImpl. The two public transfer methods validate input, share one
 * private method, and wrap HTTP and I/O failures in CloudException. shutdown releases the client,
 * then the reactor, and nulls both fields.
 */
package com.pelviza.xbee.cloud.oem;

import com.pelviza.client.AsyncHttpClient;
import com.pelviza.client.BadStatusException;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.iotsuite.AsyncHttpClientImpl;
import com.pelviza.xbee.cloud.iotsuite.HttpClientException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XBee Cloud Java API client library for interfacing with Digi's OEM Cloud Services.
 * 
 * Must call {@link #shutdown()} to release the threads used by the underlying 
 * HTTP client.
 *
 * @see #shutdown()
 */
public class OemCloudServicesWsClient {

	private static final String TRANSFER_PATH = "iotsuite/esim/transfer";
	
	private static final Logger log = LoggerFactory.getLogger(OemCloudServicesWsClient.class);
	
	private static final ObjectMapper MAPPER = new ObjectMapper();

	
	private final URI uri;
	
	private ConnectingIOReactor ioReactor;
	private AsyncHttpClient httpClient;
	
	public OemCloudServicesWsClient() {
		this("oemcloudservices.pelviza.com");
	}
	
	public OemCloudServicesWsClient(String hostname) {

		URIBuilder b = new URIBuilder();
		b.setScheme("https");
		b.setHost(hostname);
		// The trailing slash matters: resolving a relative path replaces the last segment, so
		// without it "ws" would be dropped from the transfer URL.
		b.setPath("/ws/");
		try {
			uri = b.build();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid hostname specified", e);
		}
		
	    // Timeouts are in milliseconds: 60 s to connect and 180 s of socket inactivity. There is
	    // one I/O thread per available processor.
	    final IOReactorConfig config = IOReactorConfig.custom()
	            .setIoThreadCount(Runtime.getRuntime().availableProcessors())
	            .setConnectTimeout(60000)
	            .setSoTimeout(180000)
	            .build();
	    
		try {	    
		    // Daemon threads do not keep the JVM alive on exit, but they are only released by
		    // shutdown.
		    ThreadFactory threadFactory = new ThreadFactoryBuilder()
					.setNameFormat("async-http-io-reactor-%d")
					.setDaemon(true)
		    	.build();
			
			ioReactor = new DefaultConnectingIOReactor(config, threadFactory);
		} catch (IOReactorException e) {
			// Wrap in a runtime exception just in case.
			throw new RuntimeException(e);
		}
	
	    final PoolingNHttpClientConnectionManager cm = new PoolingNHttpClientConnectionManager(ioReactor);
	    // Allows 100 pooled connections overall and 20 per route. Only one host is configured, so
	    // 20 is the effective limit here.
	    cm.setMaxTotal(100);
	    cm.setDefaultMaxPerRoute(20);
	    // Port -1 means the scheme's default port, 443 for https.
	    final HttpHost host = new HttpHost(hostname, -1, "https");
	    cm.setConnectionConfig(host, ConnectionConfig.DEFAULT);
	    
	    final CloseableHttpAsyncClient client = HttpAsyncClients.custom().setConnectionManager(cm)
	    	.setThreadFactory(new ThreadFactoryBuilder()
	    			.setNameFormat("async-http-%d")
	    			.setDaemon(true)
	    		.build()
        	)
    		.setDefaultHeaders(Lists.<Header>newArrayList())
	    .build();
	    
	    // The client has to be running before any request, so the wrapper receives it already
	    // started.
	    client.start();
	    
	    httpClient = new AsyncHttpClientImpl(client, host);
	}
	
	public void transferEsimByIccid(String iccid, String token) throws CloudException {
		// An empty or null ICCID is rejected before any request is built, so it never reaches the
		// HTTP layer.
		if (iccid != null && !iccid.isEmpty()) {
			try {
				transferEsim(iccid, token, true);
			} catch (HttpClientException | BadStatusException | IOException e) {
				throw new CloudException(e, "Error transferring eSIM ICCID=" + iccid);
			}
		} else {
			throw new IllegalArgumentException("iccid must not be null or empty");
		}
	}

	public void transferEsimByEid(String eid, String token) throws CloudException {
		if (eid != null && !eid.isEmpty()) {
			try {
				transferEsim(eid, token, false);
			} catch (HttpClientException | BadStatusException | IOException e) {
				throw new CloudException(e, "Error transferring eSIM eid=" + eid);
			}
		} else {
			throw new IllegalArgumentException("eid must not be null or empty");
		}
	}

	private void transferEsim(String id, String token, boolean iccid) throws HttpClientException, BadStatusException, IOException {
		if (id != null && !id.isEmpty()) {
			if (token != null && !token.isEmpty()) {
				ObjectNode obj = JsonNodeFactory.instance.objectNode();
				// The boolean picks the JSON key. For example, transferEsimByEid("123", "t") sends
				// {"eid":"123","token":"t"}.
				obj.put(iccid ? "iccid" : "eid", id);
				obj.put("token", token);
				String json = MAPPER.writeValueAsString(obj);
				StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
				entity.setContentType("application/json");
				
				// No extra headers are passed; the content type comes from the entity set above.
				httpClient.post(uri.resolve(TRANSFER_PATH), entity, new Header[0]);
			} else {
				throw new IllegalArgumentException("token must not be null or empty");
			}
		} else {
			throw new IllegalArgumentException("id must not be null or empty");
		}
	}
	
	public void shutdown() {
		
		try {
			// Each release step has its own try block, so the reactor is still shut down if the
			// client's shutdown throws. Failures are only logged at debug level.
			if (httpClient != null) httpClient.shutdown();
		} catch (Exception e) {
			log.debug("Error shutting down HTTP client", e);
		}
		// Nulling the field makes a repeated shutdown call skip this step.
		httpClient = null;

		try {
			if (ioReactor != null) ioReactor.shutdown();
		} catch (Exception e) {
			log.debug("Error shutting down IO reactor", e);
		}
		ioReactor = null;
	}
}
