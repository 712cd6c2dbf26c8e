// Stand-in for the host program's list of device file system functions.
package com.pelviza.xctung.xbee.models;

public enum FileSystemFunctionEnum {
	CD, GET, LS, LS_DIR, MD, PUT, XPUT, PWD, RM, FORMAT, MV, HASH, INFO;

	public String getName() {
		return name().toLowerCase();
	}
}
