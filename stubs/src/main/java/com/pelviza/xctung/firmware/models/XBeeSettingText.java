// Stand-in for the host program's free-text setting.
package com.pelviza.xctung.firmware.models;

public class XBeeSettingText extends AbstractXBeeSetting {

	public XBeeSettingText(String atCommand, String cloudElementGroup, String cloudElementName, boolean state) {
		super(atCommand, cloudElementGroup, cloudElementName, state);
	}
}
