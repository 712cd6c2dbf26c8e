/*
 * Holds one fixed integer ID per service, numbered 1 through 9 in declaration order; getID returns
 * the value given to the private constructor, so BINARY_RCI_SERVICE yields 4.
 */
package com.pelviza.edpsim.facility.messaging;

/**
 * Enumeration of the valid EDP Service ID values.
 * 
 */
public enum ServiceID {
	DATA_SERVICE(0x1),
	FILE_SYSTEM_SERVICE(0x2),
	RCI_SERVICE(0x3),
	BINARY_RCI_SERVICE(0x4),
	CLI_SERVICE(0x5),
	PERMISSION_AWARE_FILE_SYSTEM_SERVICE(0x6),
	SM_ENCRYPTION_KEY_DISTRIBUTION_SERVICE(0x7),
	EXECUTABLE_CLI_SERVICE(0x8),
	EXTENSIBLE_CLI_SERVICE(0x9);

	private int serviceID;
	
	private ServiceID(int serviceID) {
		this.serviceID = serviceID;
	}
	
	public int getID() {
		return this.serviceID;
	}
}
