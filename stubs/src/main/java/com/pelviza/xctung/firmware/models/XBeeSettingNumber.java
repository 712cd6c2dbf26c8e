// Stand-in for the host program's numeric setting, kept as hex text with its units.
package com.pelviza.xctung.firmware.models;

public class XBeeSettingNumber extends AbstractXBeeSetting {

	private final String units;

	public XBeeSettingNumber(String atCommand, String cloudElementGroup, String cloudElementName, boolean state, String units) {
		super(atCommand, cloudElementGroup, cloudElementName, state);
		this.units = units;
	}

	public String getUnits() {
		return units;
	}
}
