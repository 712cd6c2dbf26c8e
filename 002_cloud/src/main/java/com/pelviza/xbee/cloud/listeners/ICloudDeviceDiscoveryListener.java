package com.pelviza.xbee.cloud.listeners;

import com.pelviza.xbee.cloud.models.CloudDevice;

import java.util.ArrayList;

/**
 * This listener provides a callback that notifies when the cloud device
 * discovery process has finished.
 * <p>
 * The whole remote discovery process is formed by a set of callbacks.
 */
public interface ICloudDeviceDiscoveryListener {

	/**
	 * Callback triggered when the discovery process starts.
	 */
	public void discoveryStarted();

	/**
	 * Callback triggered when the discovery process finishes.
	 * <p>
	 * The discovery can finish due to:
	 * <ul>
	 *     <li>The process finished naturally, that is, either there are no more remote devices to discover or the
	 *     user has explicitly called {@code CloudDeviceDiscovery.stopProcess()}.</li>
	 *     <li>An unexpected error occurred when trying to discover remote devices.</li>
	 * </ul>
	 * To identify whether the process finished naturally or not call to {@code #discoveryFailed(String)}.
	 *
	 * @see ICloudDeviceDiscoveryListener#discoveryFailed(String)
	 */
	public void discoveryFinished();

	/**
	 * This callback is triggered when new cloud devices are discovered periodically.
	 *
	 * <p>This callback provides a list with all the cloud devices discovered during
	 * the last page received from Device Cloud. Device Cloud notifies discovered devices one
	 * page at a time when they are available.</p>
	 *
	 * @param devices List with all cloud devices discovered during the last polling iteration
	 */
	public void devicesDiscovered(ArrayList<CloudDevice> devices);

	/**
	 * This callback is triggered when an unexpected error occurs during the discovery process.
	 *
	 * @param errorMessage String describing the error occurred when trying to run discovery process.
	 */
	public void discoveryFailed(String errorMessage);
}
