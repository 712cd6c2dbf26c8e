package com.pelviza.edpsim.facility.firmware;

import com.pelviza.edpsim.EdpDevice;

/**
 * To be implemented by users that want to be notified when an EDP Device 
 * recieves a message from the Device Cloud server to mark the completion 
 * of a firmware download.
 *
 */
public interface FirmwareDownloadCompleteListener
{
	/**
	 * Called before the device answers, including when no matching download was requested.
	 */
	public void processFirmwareDownloadComplete(EdpDevice device, byte targetID, int fileSize, int checksum);
}
