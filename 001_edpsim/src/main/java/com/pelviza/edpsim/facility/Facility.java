package com.pelviza.edpsim.facility;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Implement this interface if you wish to create a class that performs the 
 * associated processing for an EDP Facility.
 */
public interface Facility
{
	/**
	 * The Facility ID for this Facility. 
	 * @return The Facility ID for this Facility
	 */
	public int getFacilityID();
	
	/**
	 * Given the payload of an EDP message sent to this Facility, process it.
	 * 
	 * @param payload	The payload of the message sent to this Facility that 
	 * 					needs to be processed.
	 */
	public void process(ChannelBuffer payload);
	
	/**
	 * Return a list of the initial "Discovery" messages for this Facility. 
	 * These messages will need to be sent to the server in order for this 
	 * message to be recognized by Device Cloud.
	 * 
	 * @return A list of the initial "Discovery" messages for this Facility. 
	 * These messages will need to be sent to the server in order for this 
	 * message to be recognized by Device Cloud.
	 */
	public List<ChannelBuffer> getInitialDiscoveryMessages();
}
