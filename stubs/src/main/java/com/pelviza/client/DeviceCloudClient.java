// Stand-in for the maker's web-service client library: one account on one cloud server and its web-service clients.
package com.pelviza.client;

import com.pelviza.client.firmware.FirmwareClient;
import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.client.sci.SciClient;
import com.pelviza.client.ws.AutomationsWsClient;
import com.pelviza.client.ws.ConfigsWsClient;
import com.pelviza.client.ws.DevicesWsClient;
import com.pelviza.client.ws.FilesWsClient;
import com.pelviza.client.ws.FirmwareUpdatesWsClient;
import com.pelviza.client.ws.GroupsWsClient;
import com.pelviza.client.ws.UsersWsClient;
import com.pelviza.xbee.cloud.iotsuite.AsyncHttpClientImpl;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicHeader;

/**
 * Every request goes over HTTPS to the host with the account's user and password (Basic auth,
 * sent with each request). TLS trust and name resolution follow the JVM's system properties.
 */
public class DeviceCloudClient {

	private final String host;
	private final String username;
	private final String password;
	private final AsyncHttpClient httpClient;

	/**
	 * @param host the server host, optionally with a port; a scheme or path given with it is dropped
	 */
	public DeviceCloudClient(String host, String username, String password) {
		this.host = host.trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
		this.username = username;
		this.password = password;
		String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		CloseableHttpAsyncClient asyncClient = HttpAsyncClients.custom().useSystemProperties()
				.setDefaultHeaders(List.of(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + credentials)))
				.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("cloud-http-%d").setDaemon(true).build())
				.build();
		asyncClient.start();
		httpClient = new AsyncHttpClientImpl(asyncClient, HttpHost.create("https://" + this.host));
	}

	/**
	 * The bare host, with a port if one was given: "api.example.com" or "api.example.com:8443".
	 */
	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public AsyncHttpClient getHttpClient() {
		return httpClient;
	}

	public UsersWsClient getUsersClient(String version) {
		return new UsersWsClient(this, version);
	}

	public DevicesWsClient getDevicesClient(String version) {
		return new DevicesWsClient(this, version);
	}

	public GroupsWsClient getGroupsClient(String version) {
		return new GroupsWsClient(this, version);
	}

	public AutomationsWsClient getAutomationsClient(String version) {
		return new AutomationsWsClient(this, version);
	}

	public FirmwareUpdatesWsClient getFirmwareUpdatesClient(String version) {
		return new FirmwareUpdatesWsClient(this, version);
	}

	public ConfigsWsClient getConfigsClient(String version) {
		return new ConfigsWsClient(this, version);
	}

	public FilesWsClient getFilesClient(String version) {
		return new FilesWsClient(this, version);
	}

	public FirmwareClient getFirmwareClient() {
		return new FirmwareClient(this);
	}

	public MonitorClient getMonitorClient() {
		return new MonitorClient(this);
	}

	public SciClient getSciClient() {
		return new SciClient(this);
	}
}
