// Stand-in for the maker's web-service client library: a device as the DeviceCore monitor topic pushes it.
package com.pelviza.client.resource;

/**
 * JSON names are the field names.
 */
public class DeviceCoreResource {

	private String devConnectwareId;
	private Integer dpConnectionStatus;
	private Long dvVendorId;
	private String dpDeviceType;
	private String dpName;
	private String xpExtAddr;
	private String devCellularModemId;
	private String dpFirmwareLevelDesc;
	private String grpPath;
	private long dpCapabilities;
	private Double dpMapLat;
	private Double dpMapLong;

	public String getDevConnectwareId() {
		return devConnectwareId;
	}

	/**
	 * 1 connected, 0 disconnected.
	 */
	public Integer getDpConnectionStatus() {
		return dpConnectionStatus;
	}

	public Long getDvVendorId() {
		return dvVendorId;
	}

	public String getDpDeviceType() {
		return dpDeviceType;
	}

	public String getDpName() {
		return dpName;
	}

	public String getXpExtAddr() {
		return xpExtAddr;
	}

	public String getDevCellularModemId() {
		return devCellularModemId;
	}

	public String getDpFirmwareLevelDesc() {
		return dpFirmwareLevelDesc;
	}

	/**
	 * "/<account>/<group path>/", for example "/1234/Building/Floor 1/".
	 */
	public String getGrpPath() {
		return grpPath;
	}

	/**
	 * Bit mask: bit 13 SM/UDP enabled, bit 17 CLI service available.
	 */
	public long getDpCapabilities() {
		return dpCapabilities;
	}

	public Double getDpMapLat() {
		return dpMapLat;
	}

	public Double getDpMapLong() {
		return dpMapLong;
	}
}
