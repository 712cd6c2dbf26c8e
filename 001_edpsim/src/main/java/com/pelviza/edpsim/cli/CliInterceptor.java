package com.pelviza.edpsim.cli;

import com.pelviza.commons.DeviceID;

/**
 * Pre-processes the command lines of CLI sessions, so that commands the
 * emulator's small shell does not know can be answered.
 *
 */
public interface CliInterceptor {

	/**
	 * Processes a command line before the emulator handles it and returns
	 * the output to send back (if any). Returns null to let the emulator's
	 * shell answer the line.
	 *
	 * @param devId Device ID of the Device whose session received the line.
	 * @param command The command line, without surrounding white space.
	 * @return The command's output, or null if the emulator should answer.
	 */
	public String process(DeviceID devId, String command);

}
