/*
 * Callback that is given a device and a byte target ID.
 */
package com.pelviza.edpsim.facility.firmware;

import com.pelviza.edpsim.EdpDevice;

public interface RequestTargetResetListener {
	public void processRequestTargetReset(EdpDevice device, byte targetID);
}
