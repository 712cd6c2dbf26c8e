// Stand-in for the host program's setting that is an action button, not a value.
package com.pelviza.xctung.firmware.models;

public class XBeeSettingButton extends AbstractXBeeSetting {

	public XBeeSettingButton(String atCommand, String cloudElementGroup, String cloudElementName) {
		super(atCommand, cloudElementGroup, cloudElementName, false);
	}
}
