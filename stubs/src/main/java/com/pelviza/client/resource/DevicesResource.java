// Stand-in for the maker's web-service client library: a device of the devices inventory.
package com.pelviza.client.resource;

/**
 * JSON names are the field names.
 */
public class DevicesResource {

	private String id;
	private Long vendor_id;
	private String type;
	private String name;
	private String connection_status;
	private String extended_address;
	private String cellular_modem_id;
	private String firmware_version;
	private String group;
	private String install_code;
	private String error_message;
	private Geoposition geoposition;
	private Capabilities capabilities;

	public static class Capabilities {

		private boolean sm_udp_enabled;
		private boolean cli_service_available;

		public boolean isSm_udp_enabled() {
			return sm_udp_enabled;
		}

		public boolean isCli_service_available() {
			return cli_service_available;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getVendor_id() {
		return vendor_id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * "connected" or "disconnected".
	 */
	public String getConnection_status() {
		return connection_status;
	}

	public String getExtended_address() {
		return extended_address;
	}

	public String getCellular_modem_id() {
		return cellular_modem_id;
	}

	public String getFirmware_version() {
		return firmware_version;
	}

	public String getGroup() {
		return group;
	}

	public void setInstall_code(String install_code) {
		this.install_code = install_code;
	}

	/**
	 * Why creating this device failed, or null.
	 */
	public String getError_message() {
		return error_message;
	}

	public Geoposition getGeoposition() {
		return geoposition;
	}

	public void setGeoposition(Geoposition geoposition) {
		this.geoposition = geoposition;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}
}
