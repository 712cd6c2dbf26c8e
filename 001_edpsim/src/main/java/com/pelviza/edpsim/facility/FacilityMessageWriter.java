package com.pelviza.edpsim.facility;

import com.pelviza.edpsim.EdpDownstreamMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to send a message to Device Cloud on a given Facility ID.
 *
 */
public class FacilityMessageWriter 
{
	private static final Logger log = LoggerFactory.getLogger(FacilityMessageWriter.class);
	
	/** The Facility ID of the Facility to use when sending the message. */
	private final int facilityID;
	
	
	public FacilityMessageWriter(int facilityID)
	{
		this.facilityID = facilityID;
	}
	
	public void sendMessage(byte[] msg, Channel channel)
	{
		// The guard skips building the message string when trace logging is off.
		if (log.isTraceEnabled())
			log.trace("Sending Facility Message for Facility ID " + facilityID + ": " + new String(msg));
		
		EdpDownstreamMessage message = new EdpDownstreamMessage(msg);
		
		// The facility ID becomes a two-byte big-endian prefix pushed onto the message stack. For
		// example, 0xA0 becomes 00 A0, and 0xFFFF becomes FF FF.
		ChannelBuffer facilityCode = ChannelBuffers.buffer(2);
		facilityCode.writeShort(facilityID);
		message.getMessageStack().push(facilityCode.array());

		channel.write(message);
	}
}
