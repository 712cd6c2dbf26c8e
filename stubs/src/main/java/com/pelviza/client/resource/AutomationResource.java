// Stand-in for the maker's web-service client library: an automation, a named list of steps run against devices.
package com.pelviza.client.resource;

import java.util.List;

public class AutomationResource {

	private Long id;
	private String name;
	private String description;
	private List<StepResource> steps;

	private AutomationResource() {
	}

	public AutomationResource(String name, String description, List<StepResource> steps) {
		this.name = name;
		this.description = description;
		this.steps = steps;
	}

	public Long getId() {
		return id;
	}

	public List<StepResource> getSteps() {
		return steps;
	}
}
