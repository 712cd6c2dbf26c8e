// Stand-in for the maker's web-service client library: a configuration that scans devices and applies an XBee profile.
package com.pelviza.client.resource;

import java.util.Set;

/**
 * Null fields are not sent, so an update carries only what was set.
 */
public class ConfigResource {

	private Long id;
	private String name;
	private Boolean enabled;
	private Long vendor_id;
	private String type;
	private Set<String> groups;
	private String xbee_profile;
	private String scan_frequency;
	private Boolean remediate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVendor_id(long vendor_id) {
		this.vendor_id = vendor_id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}

	/**
	 * "fileset/name" of the profile in the files service.
	 */
	public void setXbee_profile(String xbee_profile) {
		this.xbee_profile = xbee_profile;
	}

	/**
	 * "manual" or a period.
	 */
	public void setScan_frequency(String scan_frequency) {
		this.scan_frequency = scan_frequency;
	}

	public void setRemediate(boolean remediate) {
		this.remediate = remediate;
	}
}
