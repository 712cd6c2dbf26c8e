package com.pelviza.edpsim.facility.firmware;

/**
 * FirmwareFacility supplies the lookup from its own target map and narrows targetID to a byte
 * there.
 */
public abstract class FirmwareFacilityBase {
	
	/**
	 * Provides information about the current version of a specific target's
	 * firmware
	 * 
	 * @param targetID	The target to provide the firmware version information on
	 * @return 			The firmware version of the specified target
	 */
	public abstract FirmwareVersion getFirmwareVersion(int targetID);

}
