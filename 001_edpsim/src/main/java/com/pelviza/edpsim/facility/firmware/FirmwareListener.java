package com.pelviza.edpsim.facility.firmware;

/**
 * opcode arrives as the raw opcode byte of the request, info or download.
 */
public interface FirmwareListener {
	public void processFirmwareRequest(byte opcode, byte targetID);
	public void processFirmwareDownloadComplete(int fileSize);
}
