package com.pelviza.xbee.cloud.models;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.Geoposition;
import com.pelviza.commons.DeviceID;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xbee.cloud.operations.CloudDeviceDiscovery;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.utils.HexUtils;

/**
 * Class that represents Digi Cloud connected devices.
 */
public class CloudDevice {
	
	/**
	 * Matched as substrings of CloudException messages to record why a state read failed.
	 */
	private static final String ERROR_DESCRIPTOR_NOT_FOUND = "Device descriptors not found";
	private static final String ERROR_DEVICE_NOT_FOUND = "Invalid target. Device not found.";
	
	private CloudAccount cloudAccount;
	
	private DeviceID deviceID;
	private String type;
	private String name;
	private String address;
	private String fwVersion;
	private String group;
	private String modemVersion;
	
	/**
	 * Compared with CloudPlatform vendor ids to decide whether the firmware version is stored in
	 * XBee format.
	 */
	private long vendorId;
	
	private HardwareVersion hwVersion;
	
	private boolean isConnected;
	
	private boolean smUdpEnabled;
	
	private boolean cliAvailable;
	
	/**
	 * Set when a state read fails because the descriptor or the device is missing. Never cleared,
	 * so modem version reads stop for the rest of this instance's life.
	 */
	private boolean descriptorNotFound;
	private boolean deviceNotFound;
	
	private Geoposition geoposition;
	
	/**
	 * Constructs a new {@code CloudDevice} with the provided information.
	 * 
	 * @param account Cloud account the device belongs to.
	 * @param id Device id.
	 * @param type Device type.
	 * @param vendorId Device vendor id.
	 * @param isConnected {@code true} if device is connected to the cloud, {@code false} otherwise.
	 */
	public CloudDevice(CloudAccount account, String id, String type, long vendorId, boolean isConnected) {
		this.type = null;
		this.name = null;
		this.address = null;
		this.fwVersion = null;
		this.group = null;
		this.modemVersion = null;
		cloudAccount = account;
		// The id string is parsed here; equality and hashCode depend only on the resulting
		// DeviceID.
		deviceID = DeviceID.from(id);
		this.type = type;
		this.vendorId = vendorId;
		this.isConnected = isConnected;
	}
	
	public CloudAccount getAccount() {
		return cloudAccount;
	}
	
	/**
	 * Throws NullPointerException if the device was built without an account.
	 */
	public DeviceCloudClient getClient() {
		return cloudAccount.getClient();
	}
	
	/**
	 * Get device ID
	 * 
	 * @return deviceID
	 */
	public DeviceID getDeviceID() {
		return deviceID;
	}

	/**
	 * Get device type
	 * 
	 * @return type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Returns the device vendor id.
	 * 
	 * @return The device vendor id.
	 */
	public long getVendorId() {
		return vendorId;
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	public void setConnected(boolean aConnected) {
		this.isConnected = aConnected;
	}
	
	/**
	 * Set device name to be displayed in cloud
	 * 
	 * @param name Friendly name of the device in cloud
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Set device IP address
	 * 
	 * @param ipAddress
	 */
	public void setAddress(String ipAddress) {
		this.address = ipAddress;
	}
	
	public String getAddress() {
		return address;
	}

	/**
	 * Set device firmware version
	 * 
	 * @param fwVersion
	 */
	public void setFirmwareVersion(String fwVersion) {
		// If the device is an XBee store a XBee-formatted version
		if (vendorId == CloudPlatform.XBEE_CELLULAR.getVendorId())
			this.fwVersion = CloudUtils.dottedToXBee(fwVersion);
		else
			this.fwVersion = fwVersion;
	}
	
	/**
	 * @return device firmware version
	 */
	public String getFirmwareVersion() {
		return fwVersion;
	}

	/**
	 * Set device group path to be displayed in Remote Manager.
	 * 
	 * @param group Group path of the device in cloud, delimited with "/"
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return Group path of the cloud device, delimited by "/"
	 */
	public String getGroup() {
		return group;
	}
	
	/**
	 * Returns whether the device's hardware version information is 
	 * available or not.
	 * 
	 * @return {@code true} if hardware version information is available, 
	 *         {@code false} if hardware version information is not available.
	 */
	public boolean hasHardwareVersion() {
		return hwVersion != null;
	}
	
	/**
	 * Returns the hardware version of the device.
	 * 
	 * @return The hardware version of the device, {@code null} if it is not 
	 *         available.
	 */
	public HardwareVersion getHardwareVersion() {
		return hwVersion;
	}
	
	/**
	 * Returns the hexadecimal representation of the hardware version.
	 * 
	 * @return The hexadecimal representation of the hardware version or
	 *         empty String if it is not available.
	 */
	public String getHardwareVersionString() {
		HardwareVersion hv = getHardwareVersion();
		if (hv == null)
			return "";
		else {
			// Pads to at least two hex digits: 10 gives "0x0A", 0x1F gives "0x1F", and 0x123 keeps
			// three digits as "0x123".
			String hvStr = Integer.toHexString(hv.getValue());
			int len = 2 - hvStr.length();
			for (int i = 0; i < len; i++)
				hvStr = "0" + hvStr;
			return "0x" + hvStr.toUpperCase();
		}
	}
	
	/**
	 * Sets the hardware version of the device.
	 * 
	 * @param hwVersion The hardware version to set.
	 */
	public void setHardwareVersion(HardwareVersion hwVersion) {
		this.hwVersion = hwVersion;
	}
	
	/**
	 * Reads the hardware version of the device.
	 * 
	 * @return The hardware version of the device.
	 */
	public HardwareVersion readHardwareVersion() {
		try {
			// Reads HV from the "firmware" group. Only the first byte of the hex string is used,
			// so "1F" and "1F00" both give 0x1F.
			String value = CloudConfiguration.readStateParameter(this, "HV", "firmware", true);
			// A null read returns null and leaves any cached hwVersion unchanged.
			if (value == null) return null;
			hwVersion = HardwareVersion.get(HexUtils.hexStringToByteArray(value)[0]);
		} catch (CloudException e) {
			// Errors are logged and reported as a null result rather than thrown.
			AppLogger.logError(e.getMessage(), e, getClass());
			// The failure is recorded so getModemVersion stops retrying. This method ignores the
			// flags and still queries on every call.
			if (e.getMessage().contains(ERROR_DESCRIPTOR_NOT_FOUND)) descriptorNotFound = true;
			else if (e.getMessage().contains(ERROR_DEVICE_NOT_FOUND)) deviceNotFound = true;
			return null;
		}
		return hwVersion;
	}
	
	/**
	 * Returns whether the device's modem version information is 
	 * available or not.
	 * 
	 * @return {@code true} if modem version information is available, 
	 *         {@code false} if modem version information is not available.
	 */
	public boolean hasModemVersion() {
		return modemVersion != null;
	}
	
	/**
	 * Returns the modem version of the device.
	 * 
	 * @return The modem version of the device, {@code null} if it is not 
	 *         available.
	 */
	public String getModemVersion() {
		// Get the MV only if it is not set and only if a previous attempt to get it has not failed.
		if (modemVersion == null && !descriptorNotFound && !deviceNotFound) {
			try {
				// A null read leaves modemVersion unset, so the next call queries the device
				// again.
				String value = CloudConfiguration.readStateParameter(this, "MV", "cellular", true);
				if (value != null) modemVersion = value;
			} catch (CloudException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
				if (e.getMessage().contains(ERROR_DESCRIPTOR_NOT_FOUND)) descriptorNotFound = true;
				else if (e.getMessage().contains(ERROR_DEVICE_NOT_FOUND)) deviceNotFound = true;
			}
		}
		return modemVersion;
	}
	
	/**
	 * Sets the modem version of the device.
	 * 
	 * @param modemVersion The modem version to set.
	 */
	public void setModemVersion(String modemVersion) {
		this.modemVersion = modemVersion;
	}
	
	public boolean isSmUdpEnabled() {
		return smUdpEnabled;
	}
	
	public void setSmUdpEnabled(boolean value) {
		this.smUdpEnabled = value;
	}
	
	public void enableSmUdp() throws CloudException {
		// The flag changes only after the cloud call returns. If it throws, smUdpEnabled keeps its
		// old value.
		CloudConfiguration.enableSmUdp(this, true);
		this.smUdpEnabled = true;
	}
	
	public boolean isCliAvailable() {
		return cliAvailable;
	}
	
	public void setCliAvailable(boolean value) {
		this.cliAvailable = value;
	}
	
	public void refreshDevice() {
		CloudDeviceDiscovery.refreshDevice(this);
	}
	
	/**
	 * Sends a device request to change the device name.
	 * 
	 * @param newName new name that the device will have
	 * @throws CloudException 
	 */
	public void changeName(String newName) throws CloudException {
		// The remote rename comes first, and the local name changes only if that request succeeds.
		CloudUtils.changeDeviceName(this, newName);
		setName(newName);
	}
	
	/**
	 * Set device geoposition info
	 * 
	 * @param geoposition new geoposition of the device
	 */
	public void setGeoposition(Geoposition geoposition) {
		this.geoposition = geoposition;
	}
	
	/**
	 * Set device geoposition info
	 * 
	 * @param latitude new latitude of the device in degrees
	 * @param longitude new longitude of the device in degrees
	 */
	public void setGeoposition(double latitude, double longitude) {
		this.geoposition = CloudUtils.getGeopositionFromCoordinates(latitude, longitude);
	}
	
	/**
	 * @return Geoposition device geoposition
	 */
	public Geoposition getGeoposition() {
		return geoposition;
	}
	
	/**
	 * Sends a request to change the device geoposition information.
	 * 
	 * @param geoposition new geoposition of the device
	 * @throws CloudException
	 */
	public void changeGeoposition(Geoposition geoposition) throws CloudException {
		// The local geoposition is updated only after the remote change completes without error.
		CloudUtils.setDeviceLocation(this, geoposition);
		setGeoposition(geoposition);
	}
	
	/**
	 * Sends a request to change the device geoposition information
	 * 
	 * @param newLatitude new latitude of the device in degrees
	 * @param newLongitude new longitude of the device in degrees
	 * @throws CloudException
	 */
	public void changeGeoposition(double newLatitude, double newLongitude) throws CloudException {
		// The local value is rebuilt from the same coordinates, not read back from the cloud, and
		// only after the request succeeds.
		CloudUtils.setDeviceLocation(this, newLatitude, newLongitude);
		setGeoposition(newLatitude, newLongitude);
	}

	/**
	 * Devices are identified by DeviceID alone. Two instances with the same id are equal whatever
	 * their account, name or connection state.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CloudDevice))
			return false;
		CloudDevice other = (CloudDevice)obj;
		if (deviceID == null) {
			if (other.deviceID != null)
				return false;
		} else if (!deviceID.equals(other.deviceID))
			return false;
		return true;
	}
}
