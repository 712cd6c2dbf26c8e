// Stand-in for the host program's display formats of read-only settings (the ones the cloud add-on tests).
package com.pelviza.xctung.firmware.models;

public enum Format {
	ASCII, IPV4, IPV6, PHONE
}
