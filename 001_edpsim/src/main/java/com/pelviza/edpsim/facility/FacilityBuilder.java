package com.pelviza.edpsim.facility;

import com.pelviza.edpsim.EdpDevice;

/**
 * Classes implementing this interface create and return {@link Facility} objects 
 * that are useful for testing purposes. See the {@link EdpDevice} for more 
 * information on using a FacilityBuilder in your test case. 
 */
public interface FacilityBuilder {
	/**
	 * Returns the Facility ID for the {@link Facility} this FacilityBuilder creates.
	 * @return The Facility ID for the {@link Facility} this FacilityBuilder creates.
	 */
	public int getFacilityID();
	
	/**
	 * Returns a Facility object that can be used by your test case. For a 
	 * discussion on the Facility class, and how to implement this interface
	 * in order to create a Facility object for testing, see {@link EdpDeviceBuilder}.
	 * 
	 * @return A Facility object that can be used by your test case.
	 */
	public Facility build(EdpDevice device);
}
