// Stand-in for the maker's web-service client library: a request to run an automation now.
package com.pelviza.client.resource;

public class RunNowResource {

	private String automation_name;
	private TargetsResource targets;

	public void setAutomationName(String automationName) {
		this.automation_name = automationName;
	}

	public void setTargets(TargetsResource targets) {
		this.targets = targets;
	}
}
