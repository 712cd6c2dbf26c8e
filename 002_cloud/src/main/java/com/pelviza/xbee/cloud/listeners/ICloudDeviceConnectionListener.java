package com.pelviza.xbee.cloud.listeners;

import com.pelviza.xbee.cloud.models.CloudDevice;

/**
 * Listener to be notified of cloud device connections and disconnections.
 */
public interface ICloudDeviceConnectionListener {
	
	/**
	 * Invoked when a new device has been connected.
	 * 
	 * @param device The newly added device.
	 */
	void deviceAdded(CloudDevice device);
	
	/**
	 * Invoked when an existing device has been disconnected.
	 * 
	 * @param device The deleted device.
	 */
	void deviceDeleted(CloudDevice device);
	
	/**
	 * Invoked when an existing device has changed its information.
	 * 
	 * @param device The updated device.
	 */
	void deviceUpdated(CloudDevice device);
}
