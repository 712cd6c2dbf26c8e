// Stand-in for the host program's XBee setting model: the members the cloud add-on calls.
package com.pelviza.xctung.firmware.models;

/**
 * One setting of an XBee firmware: its AT command, where the cloud keeps it (group and element
 * name of the RCI settings or state tree) and its values.
 */
public abstract class AbstractXBeeSetting {

	private final String atCommand;
	private final String cloudElementGroup;
	private final String cloudElementName;
	private final boolean state;
	private String currentValue;
	private String xbeeValue;

	protected AbstractXBeeSetting(String atCommand, String cloudElementGroup, String cloudElementName, boolean state) {
		this.atCommand = atCommand;
		this.cloudElementGroup = cloudElementGroup;
		this.cloudElementName = cloudElementName;
		this.state = state;
	}

	public String getATCommand() {
		return atCommand;
	}

	public String getCloudElementGroup() {
		return cloudElementGroup;
	}

	public String getCloudElementName() {
		return cloudElementName;
	}

	public boolean isState() {
		return state;
	}

	/**
	 * The value shown to the user, possibly edited and not yet written.
	 */
	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * The value last read from or written to the device.
	 */
	public void setXBeeValue(String xbeeValue) {
		this.xbeeValue = xbeeValue;
	}
}
