// Stand-in for the host program's read-only setting, shown in the given format.
package com.pelviza.xctung.firmware.models;

public class XBeeSettingNoControl extends AbstractXBeeSetting {

	private final Format format;

	public XBeeSettingNoControl(String atCommand, String cloudElementGroup, String cloudElementName, boolean state, Format format) {
		super(atCommand, cloudElementGroup, cloudElementName, state);
		this.format = format;
	}

	public Format getFormat() {
		return format;
	}
}
