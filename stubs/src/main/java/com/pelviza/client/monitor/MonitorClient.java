// Stand-in for the maker's web-service client library: the monitors web service (push monitors over TCP).
package com.pelviza.client.monitor;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.MonitorResource;
import com.pelviza.client.resource.Page;
import com.pelviza.client.ws.AbstractWsClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * {@code /ws/v1/monitors}.
 */
public class MonitorClient extends AbstractWsClient {

	public MonitorClient(DeviceCloudClient client) {
		super(client, "/ws/v1/monitors");
	}

	/**
	 * POST /inventory {"type":"tcp","topic":topic}; the answer holds the monitor's id and the TCP
	 * port that delivers its pushes. A topic is "DeviceCore", optionally preceded by an operation
	 * filter as in "[operation=U]DeviceCore". The monitor is not connected yet.
	 */
	public Monitor createTcpMonitor(String topic) {
		MonitorResource created = call(new HttpPost(uri("/inventory")), Map.of("type", "tcp", "topic", topic), type(MonitorResource.class));
		return new Monitor(client.getHost(), created);
	}

	/**
	 * GET /inventory?query=..., the first page, for example query
	 * "monStatus='INACTIVE' and monTransportType='tcp'".
	 */
	public List<MonitorResource> getMonitorsByCondition(String condition) {
		Page<MonitorResource> page = call(new HttpGet(uri("/inventory", "query", condition)), null, pageOf(MonitorResource.class));
		return page.getItems();
	}

	/**
	 * Disconnects the monitor, then DELETE /inventory/{id}.
	 */
	public void deleteMonitor(Monitor monitor) {
		try {
			monitor.disconnect();
		} catch (IOException ignore) {
			// Closing a socket that failed is still a close.
		}
		call(new HttpDelete(uri("/inventory/" + monitor.getId())), null, null);
	}

	/**
	 * DELETE /inventory/{id} for each.
	 */
	public void deleteMonitors(List<Long> ids) {
		for (Long id : ids)
			call(new HttpDelete(uri("/inventory/" + id)), null, null);
	}
}
