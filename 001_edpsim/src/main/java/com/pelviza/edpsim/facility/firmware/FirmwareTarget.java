/*
 * Holds one firmware target: a fixed byte ID, a replaceable version and an optional name that
 * stays null until setFirmwareId is called. The version field is volatile, so a new
 * FirmwareVersion set by setVersion is seen by other threads.
 */
package com.pelviza.edpsim.facility.firmware;

public class FirmwareTarget {
	
	private final byte targetID;
	private volatile FirmwareVersion firmwareVersion;
	private String firmwareId;
	
	public FirmwareTarget(byte targetID, String version) {
		this.targetID = targetID;
		this.firmwareVersion = new FirmwareVersion(version);
	}
	
	public FirmwareTarget(byte targetID, FirmwareVersion version) {
		this.targetID = targetID;
		this.firmwareVersion = version;
	}
	
	public byte getID() {
		return targetID;
	}
	
	public FirmwareVersion getVersion() {
		return firmwareVersion;
	}
	
	/**
	 * An invalid string throws IllegalArgumentException from FirmwareVersion, and the old version
	 * is kept.
	 */
	public void setVersion(String version) {
		this.firmwareVersion = new FirmwareVersion(version);
	}

	public String getFirmwareId() {
		return firmwareId;
	}
	
	public FirmwareTarget setFirmwareId(String firmwareId) {
		this.firmwareId = firmwareId;
		return this;
	}

}
