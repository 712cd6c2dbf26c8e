// Stand-in for the maker's web-service client library: one step of an automation.
package com.pelviza.client.resource;

import java.util.Map;

/**
 * Types the add-on uses: "sm_request_connect", "rci" (parameter "payload": an rci_request
 * document), "firmware_update" (parameters "type", "vendor_id", "version", "wait_for_reconnect")
 * and "disconnect".
 */
public class StepResource {

	private String type;
	private Boolean allow_offline;
	private Map<String, Object> parameters;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAllow_offline(boolean allow_offline) {
		this.allow_offline = allow_offline;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
