// Stand-in for the maker's web-service client library: a push monitor's TCP connection to the server.
package com.pelviza.client.monitor;

import com.pelviza.client.resource.MonitorResource;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.client.resource.PushMessage.Operation;
import com.pelviza.client.ws.AbstractWsClient;
import com.pelviza.edpsim.ConnectionListener;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connecting opens a plain TCP socket to the monitor's port on the server host and writes one
 * line {"id":monitorId}. The server then writes one JSON line per event,
 * {"operation":"CREATE|UPDATE|DELETE","topic":"DeviceCore","resource":{...}}, and each is handed to
 * every registered listener as its resource class. Connection listeners hear of the connection and
 * of its end, whichever side ends it.
 */
public class Monitor {

	private static final Logger log = LoggerFactory.getLogger(Monitor.class);

	private interface Delivery {
		void deliver(Operation operation, JsonNode resource) throws IOException;
	}

	private final String host;
	private final MonitorResource resource;
	private final List<Delivery> deliveries = new CopyOnWriteArrayList<>();
	private final List<ConnectionListener<Monitor>> connectionListeners = new CopyOnWriteArrayList<>();
	private Socket socket;

	Monitor(String host, MonitorResource resource) {
		this.host = host.replaceFirst(":\\d+$", "");
		this.resource = resource;
	}

	Long getId() {
		return resource.getID();
	}

	public <T> void registerListener(PushMessageListener<T> listener, Class<T> type) {
		deliveries.add((operation, node) -> listener.messageReceived(
				new PushMessage<>(operation, AbstractWsClient.MAPPER.treeToValue(node, type))));
	}

	public void addMonitorConnectionListener(ConnectionListener<Monitor> listener) {
		connectionListeners.add(listener);
	}

	public synchronized boolean isConnected() {
		return socket != null;
	}

	public void connect() throws IOException {
		Socket connected = new Socket(host, resource.getPort());
		OutputStream out = connected.getOutputStream();
		out.write(("{\"id\":" + resource.getID() + "}\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		synchronized (this) {
			socket = connected;
		}
		Thread reader = new Thread(() -> read(connected), "monitor-" + resource.getID());
		reader.setDaemon(true);
		reader.start();
		connectionListeners.forEach(listener -> listener.connection(this));
	}

	public void disconnect() throws IOException {
		Socket connected;
		synchronized (this) {
			connected = socket;
			socket = null;
		}
		if (connected == null)
			return;
		try {
			connected.close();
		} finally {
			connectionListeners.forEach(listener -> listener.disconnection(this));
		}
	}

	private void read(Socket connected) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connected.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				try {
					JsonNode event = AbstractWsClient.MAPPER.readTree(line);
					Operation operation = Operation.valueOf(event.get("operation").asText());
					for (Delivery delivery : deliveries)
						delivery.deliver(operation, event.get("resource"));
				} catch (IOException | RuntimeException e) {
					log.error("Monitor {}: cannot handle push {}", resource.getID(), line, e);
				}
			}
		} catch (IOException e) {
			// The socket was closed, by disconnect() or by the server.
		}
		try {
			disconnect();
		} catch (IOException ignore) {
			// Closed already.
		}
	}
}
