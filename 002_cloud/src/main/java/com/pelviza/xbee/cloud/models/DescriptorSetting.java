/*
 * Immutable description of one setting, holding its AT command, name, group and a state flag, all
 * fixed at construction with no setters.
 */
package com.pelviza.xbee.cloud.models;

public class DescriptorSetting {
	
	private final String atCommand;
	
	private final String name;
	
	private final String group;
	
	private final boolean isState;
	
	public DescriptorSetting(String atCommand, String name, String group, boolean isState) {
		this.atCommand = atCommand;
		this.name = name;
		this.group = group;
		this.isState = isState;
	}
	
	public String getAtCommand() {
		return atCommand;
	}
	
	public String getName() {
		return name;
	}
	
	public String getGroup() {
		return group;
	}

	public boolean isState() {
		return isState;
	}
}
