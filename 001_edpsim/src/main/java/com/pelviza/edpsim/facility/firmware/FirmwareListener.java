package com.pelviza.edpsim.facility.firmware;

/**
 * accepted arrives as a raw byte rather than a boolean.
 */
public interface FirmwareListener {
	public void processFirmwareRequest(byte targetID, byte accepted);
	public void processFirmwareDownloadComplete(int transitionID);
}
