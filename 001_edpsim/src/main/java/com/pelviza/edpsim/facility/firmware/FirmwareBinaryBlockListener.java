package com.pelviza.edpsim.facility.firmware;

import com.pelviza.edpsim.EdpDevice;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * To be implemented by users that want to be notified when an EDP Device 
 * receives a Binary Block from the Device Cloud server as part of a Firmware 
 * Download process.
 *
 */
public interface FirmwareBinaryBlockListener 
{
	/**
	 * firmwareBlockData is a read-only slice holding the payload bytes after the 4-byte offset.
	 */
	public void processFirmwareBinaryBlock(EdpDevice device, byte targetID, byte ackRequired, int offset, ChannelBuffer firmwareBlockData);
}
