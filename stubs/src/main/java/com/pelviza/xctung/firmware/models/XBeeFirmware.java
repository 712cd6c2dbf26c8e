// Stand-in for the host program's firmware model: its version and the binary file to install.
package com.pelviza.xctung.firmware.models;

public class XBeeFirmware {

	private final String firmwareVersion;
	private final String binaryFileWithExtensionPath;

	public XBeeFirmware(String firmwareVersion, String binaryFileWithExtensionPath) {
		this.firmwareVersion = firmwareVersion;
		this.binaryFileWithExtensionPath = binaryFileWithExtensionPath;
	}

	/**
	 * The version in XBee notation, hex digits without dots, for example "11415".
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getBinaryFileWithExtensionPath() {
		return binaryFileWithExtensionPath;
	}
}
