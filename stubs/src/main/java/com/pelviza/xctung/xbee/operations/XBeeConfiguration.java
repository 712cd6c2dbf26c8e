// Stand-in for the host program's XBee configuration operations: the AT commands that configure I/O ports.
package com.pelviza.xctung.xbee.operations;

import java.util.Set;

public class XBeeConfiguration {

	/**
	 * Pin configuration (D0-D9, P0-P9) and pull-up/pull-direction commands.
	 */
	public static final Set<String> PORT_CONFIG_COMMANDS = Set.of("D0", "D1", "D2", "D3", "D4", "D5", "D6", "D7",
			"D8", "D9", "P0", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "PR", "PD");
}
