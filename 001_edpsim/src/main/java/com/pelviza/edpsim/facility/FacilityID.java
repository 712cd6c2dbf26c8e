package com.pelviza.edpsim.facility;

/**
 * Provides mappings between the name of an EDP facility and it's Facility ID 
 * (at least among some of the more common ones.) 
 */
public enum FacilityID
{
	/**
	 * RCI Facility
	 */
	RCI_FACILITY(0xA0),
	
	/**
	 * Firmware Facility
	 */
	FIRMWARE_FACILITY(0x70),
	
	/**
	 * Messaging Facility
	 */
	MESSAGING_FACILITY(0xC0),
	
	/**
	 * Connection Control Facility
	 */
	CONNECTION_CONTROL_FACILITY(0xFFFF);
	
	/**
	 * Each ID is sent as a two-byte field by FacilityMessageWriter, so values stay within 0x0000
	 * to 0xFFFF; 0xFFFF is the largest that fits.
	 */
	private int facilityID;
	
	private FacilityID(int facilityID)
	{
		this.facilityID = facilityID;
	}
	
	/**
	 * Returns the Facility ID for the specified facility name.
	 * @return The Facility ID for the specified facility name
	 */
	public int getID()
	{
		return facilityID;
	}
}
