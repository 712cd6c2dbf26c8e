package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.monitor.Monitor;
import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.client.monitor.PushMessageListener;
import com.pelviza.client.resource.DeviceCoreResource;
import com.pelviza.client.resource.DevicesResource;
import com.pelviza.client.resource.Geoposition;
import com.pelviza.client.resource.Page;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.client.ws.DevicesWsClient;
import com.pelviza.commons.DeviceID;
import com.pelviza.commons.MacAddress;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.utils.ByteUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class discovers cloud devices whose vendor ID and type match one of
 * the given cloud platforms.
 *
 * <p>This class allows:
 * <ul>
 *     <li>Performing a full cloud device discovery.</li>
 *     <li>Listening to cloud device connection/disconnection events.</li>
 *     <li>Refreshing a cloud device attributes.</li>
 * </ul>
 *
 * <p>Notice the {@link #discoverDevices()} only executes a discovery cycle and returns the list of
 * discovered devices. If you want to perform constant discovery cycles then you will have to instantiate
 * your own {@link Thread} and call {@link #discoverDevices()}.</p>
 *
 * <p>On the other hand, the {@link #discoverDevices(ICloudDeviceDiscoveryListener)} run the discovery
 * process in a parallel thread. The process queries the cloud page by page and will stop when:
 * <ul>
 *     <li>there are no more pages of devices to retrieve.</li>
 *     <li>the {@link #stopProcess()} method is called.</li>
 *     <li>an error occurs when querying for cloud devices.</li>
 * </ul>
 * Callback methods are used to handle cloud devices discovery and when the discovery process finishes.</p>
 *
 * @see CloudDevice
 * @see CloudAccount
 * @see CloudPlatform
 */
public class CloudDeviceDiscovery {

	/**
	 * Public so the static refreshDevice can compare it, case-insensitively, with the REST
	 * connection status.
	 */
	public static final String STATUS_CONNECTED_STR = "connected";
	/**
	 * Push messages report connection status as a number, and this value means connected.
	 */
	private static final int STATUS_CONNECTED_INT = 1;

	// Constants.
	private static final String QUERY_VENDOR_ID = "vendor_id=%s";
	/**
	 * Each group name is inserted between single quotes as given.
	 */
	private static final String QUERY_GROUP = "group='%s'";
	private static final String QUERY_OR = " or ";
	private static final String QUERY_AND = " and ";
	/**
	 * Times a throttled discovery is started again before it fails.
	 */
	private static final int MAX_THROTTLED_RETRIES = 10;

	private CloudAccount cloudAccount;

	private DevicesWsClient devicesWsClient;

	private MonitorClient monitorClient;

	private Monitor connectionMonitor;

	private List<CloudPlatform> platforms;

	private String query;

	/**
	 * Shared by every discovery thread of this instance and by stopProcess.
	 */
	private volatile boolean running;

	private final Object connectionLock = new Object();

	/**
	 * Class constructor.
	 *
	 * @param cloudAccount the cloud account where the devices are hosted.
	 * @param platforms the cloud platforms whose devices are discovered.
	 */
	public CloudDeviceDiscovery(CloudAccount cloudAccount, List<CloudPlatform> platforms) {
		this.cloudAccount = cloudAccount;
		devicesWsClient = cloudAccount.getClient().getDevicesClient("1");
		monitorClient = cloudAccount.getClient().getMonitorClient();
		this.platforms = platforms;

		// Create the query.
		StringBuilder queryBuilder = new StringBuilder("(");
		for (Iterator<CloudPlatform> it = platforms.iterator(); it.hasNext();) {
			CloudPlatform platform = it.next();
			queryBuilder.append(String.format(QUERY_VENDOR_ID, platform.getVendorId()));
			if (it.hasNext())
				queryBuilder.append(QUERY_OR);
		}
		// For two platforms with vendor IDs 1 and 2 the query is "(vendor_id=1 or vendor_id=2)".
		query = queryBuilder.toString() + ")";
	}

	/**
	 * Returns the cloud account of the discovery process.
	 *
	 * @return The cloud account of the discovery process.
	 */
	public CloudAccount getCloudAccount() {
		return cloudAccount;
	}

	/**
	 * Discovers and retrieves the list of remote XBee cloud devices of the
	 * XBee network.
	 *
	 * <p>This method only executes a discovery cycle. If you want to perform
	 * constant discovery cycles then you will have to instantiate your own
	 * {@link Thread} and call to {@code discoverDevices()}.</p>
	 *
	 * @return List of {@link CloudDevice} objects retrieved during the discovery process.
	 *
	 * @see #discoverDevices(ICloudDeviceDiscoveryListener)
	 */
	public ArrayList<CloudDevice> discoverDevices() {
		// Runs on the caller's thread without callbacks. Only a stopProcess call from another
		// thread can end it early.
		return startDiscoverProcess(null, null, 0);
	}

	/**
	 * Discovers remote XBee cloud devices and add callback method to notify when new device is discovered and
	 * to return the list of discovered devices.
	 *
	 * <p>The process queries the cloud page by page in a parallel thread
	 * and will stop when:</p>
	 * <ul>
	 *      <li>there are no more pages of devices to retrieve.</li>
	 *      <li>the {@link #stopProcess()} method is called.</li>
	 *      <li>an error occurs: see {@link ICloudDeviceDiscoveryListener#discoveryFailed(String)}.</li>
	 * </ul>
	 *
	 * @param listener {@link ICloudDeviceDiscoveryListener} object that is called back when new devices are discovered.
	 *
	 * @see ICloudDeviceDiscoveryListener
	 * @see #stopProcess()
	 * @see #discoverDevices()
	 */
	public void discoverDevices(final ICloudDeviceDiscoveryListener listener) {
		discoverDevices(listener, null);
	}

	/**
	 * Discovers remote XBee cloud devices and add callback method to notify when new device is discovered and
	 * to return the list of discovered devices.
	 *
	 * <p>The process queries the cloud page by page in a parallel thread
	 * and will stop when:</p>
	 * <ul>
	 *      <li>there are no more pages of devices to retrieve.</li>
	 *      <li>the {@link #stopProcess()} method is called.</li>
	 *      <li>an error occurs: see {@link ICloudDeviceDiscoveryListener#discoveryFailed(String)}.</li>
	 * </ul>
	 *
	 * @param listener {@link ICloudDeviceDiscoveryListener} object that is called back when new devices are discovered.
	 * @param groups The list of groups where the discovery will start.
	 *
	 * @see ICloudDeviceDiscoveryListener
	 * @see #stopProcess()
	 * @see #discoverDevices()
	 */
	public void discoverDevices(final ICloudDeviceDiscoveryListener listener, final List<String> groups) {
		// Each call starts its own thread. All threads share the running flag, so one stopProcess
		// call stops every run of this instance.
		new Thread(() -> startDiscoverProcess(listener, groups, 0)).start();
	}

	/**
	 * Starts the discovery process.
	 *
	 * @param listener The listener to notify when new devices are discovered.
	 * @param groups The list of groups where the discovery will start.
	 * @param throttled The times this discovery was throttled and started again.
	 *
	 * @return The list of discovered cloud devices.
	 */
	private ArrayList<CloudDevice> startDiscoverProcess(ICloudDeviceDiscoveryListener listener, List<String> groups, int throttled) {
		running = true;
		ArrayList<CloudDevice> foundDevices = new ArrayList<>();
		// Call to discovery process started method.
		if (listener != null)
			listener.discoveryStarted();
		// A local copy, so a group filter applies only to this run and never alters the shared
		// query field.
		String query = this.query;
		if (groups != null && !groups.isEmpty()) {
			StringBuilder queryBuilder = new StringBuilder(QUERY_AND + "(");
			for (Iterator<String> it = groups.iterator(); it.hasNext();) {
				queryBuilder.append(String.format(QUERY_GROUP, it.next()));
				if (it.hasNext())
					queryBuilder.append(QUERY_OR);
			}
			// With two groups this gives "(vendor_id=1) and (group='a' or group='b')". Groups
			// narrow the vendor filter rather than widen it.
			query = query + queryBuilder.toString() + ")";
		}
		try {
			Page<DevicesResource> page = devicesWsClient.query(query);
			// Ends when no page or items come back, or when stopProcess clears running. The flag
			// is checked once per page, so a page already fetched is still delivered.
			while (page != null && page.getItems() != null && running) {
				ArrayList<CloudDevice> pageDevices = new ArrayList<>();
				for (DevicesResource device : page.getItems()) {
					// The server query filters only by vendor ID. The device type is checked
					// locally against each platform.
					long deviceVid = device.getVendor_id();
					String deviceType = device.getType();

					// Check if the device vid and device type are supported.
					if (!isDeviceSupported(deviceVid, deviceType))
						continue;

					// The device is supported so create the CloudDevice.
					CloudDevice cloudDevice = createDevice(device.getId(), deviceVid, deviceType,
							STATUS_CONNECTED_STR.equalsIgnoreCase(device.getConnection_status()),
							device.getName(),
							device.getExtended_address(),
							device.getCellular_modem_id(),
							device.getFirmware_version(),
							device.getCapabilities() != null ? device.getCapabilities().isSm_udp_enabled() : false,
							device.getCapabilities() != null ? device.getCapabilities().isCli_service_available() : false,
							device.getGroup(),
							device.getGeoposition());
					pageDevices.add(cloudDevice);
					// Each device goes to the per-page list for the callback and to the cumulative
					// list returned at the end.
					foundDevices.add(cloudDevice);
				}
				// Call to devices discovered method passing the list of discovered devices in this page as parameter.
				if (listener != null)
					listener.devicesDiscovered(pageDevices);

				// After stopProcess no further page is requested, and the loop exits on its next
				// check. A null cursor marks the last page.
				if (running) {
					String cursor = page.getCursor();
					if (cursor != null)
						page = devicesWsClient.query(query, null, cursor);
					else
						page = null;
				}
			}
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// A throttled request restarts discovery from the first page by calling this method
			// again, after the wait of isRequestThrottled, up to MAX_THROTTLED_RETRIES times. The
			// inner call fires discoveryStarted again, re-delivers pages already passed to the
			// listener, and returns only its own results. This call then returns that list
			// directly, so discoveryFinished is fired once, by the inner call.
			if (throttled < MAX_THROTTLED_RETRIES && CloudUtils.isRequestThrottled(e))
				return startDiscoverProcess(listener, groups, throttled + 1);
			else if (CloudUtils.isRequestUnauthorized(e) && listener != null) {
				// The message comes from the add-on bundle and names the account username.
				String error = MessageFormat.format(XBeeCloudAddon.getBundle().getString("error.unauthorized_request"),
						cloudAccount.getClient().getUsername());
				listener.discoveryFailed(error);
			} else if (listener != null)
				listener.discoveryFailed(e instanceof BadStatusException
						? CloudUtils.getErrorMessageFromException((BadStatusException) e) : e.getMessage());
		}
		// Reached after the last page, after stopProcess, or after an error that is not retried.
		// So discoveryFinished always follows discoveryFailed.
		running = false;
		// Call discovery process finished method.
		if (listener != null)
			listener.discoveryFinished();
		return foundDevices;
	}

	/**
	 * Stops a running discovery process.
	 *
	 * <p>This method only makes sense for those processes started with the
	 * {@link #discoverDevices(ICloudDeviceDiscoveryListener)} method.</p>
	 */
	public void stopProcess() {
		running = false;
	}

	/**
	 * Indicates if the discovery process is running.
	 *
	 * @return {@code true} if the discovery is running and {@code false} otherwise.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts listening to cloud device connection events.
	 *
	 * @param listener The listener to notify when a device is updated.
	 */
	public void startConnectionListening(ICloudDeviceConnectionListener listener) {
		// Check if the connection monitor already exists.
		if (connectionMonitor != null)
			return;

		new Thread(() -> {
			// Create the connection monitor.
			connectionMonitor = CloudUtils.createTcpMonitor(monitorClient, "DeviceCore");
			connectionMonitor.registerListener(new PushMessageListener<DeviceCoreResource>() {
				@Override
				public void messageReceived(PushMessage<DeviceCoreResource> pushMessage) {
					// Push messages use a different shape than the REST query. Connection status
					// is numeric, capabilities are a bit mask, and the group is a full path, each
					// converted below.
					DeviceCoreResource deviceCore = pushMessage.getResource();
					// Get the device vendor id.
					Long deviceVid = deviceCore.getDvVendorId();
					// Pushes without a vendor ID are ignored. A null here could not be unboxed for
					// the support check.
					if (deviceVid == null)
						return;
					String deviceType = deviceCore.getDpDeviceType();
					// Check if the device vid and device type are supported.
					if (!isDeviceSupported(deviceVid, deviceType))
						return;
					// The device is supported so create the CloudDevice.
					CloudDevice cloudDevice = createDevice(deviceCore.getDevConnectwareId(),
							deviceVid,
							deviceType,
							deviceCore.getDpConnectionStatus().shortValue() == STATUS_CONNECTED_INT,
							deviceCore.getDpName(),
							deviceCore.getXpExtAddr(),
							deviceCore.getDevCellularModemId(),
							deviceCore.getDpFirmwareLevelDesc(),
							isSmUdpEnabled(deviceCore.getDpCapabilities()),
							isCliAvailable(deviceCore.getDpCapabilities()),
							sanitizeGroupPath(deviceCore.getGrpPath()),
							CloudUtils.getGeopositionFromCoordinates(deviceCore.getDpMapLat(), deviceCore.getDpMapLong()));
					// Check the operation of the push message.
					switch (pushMessage.getOperation()) {
					case CREATE:
						listener.deviceAdded(cloudDevice);
						break;
					case UPDATE:
						listener.deviceUpdated(cloudDevice);
						break;
					case DELETE:
						listener.deviceDeleted(cloudDevice);
						break;
					default:
						break;
					}
				}
			}, DeviceCoreResource.class);

			try {
				connectionMonitor.connect();
				// Keeps this thread alive while the monitor delivers pushes, until
				// stopConnectionListening notifies the lock.
				synchronized (connectionLock) {
					try {
						// Wait until the connection listening is stopped.
						connectionLock.wait();
					} catch (InterruptedException ignore) { }
				}
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
				// The monitor is deleted but the field keeps its value. Later
				// startConnectionListening calls return early until stopConnectionListening clears
				// it.
				monitorClient.deleteMonitor(connectionMonitor);
			}
		}).start();
	}

	/**
	 * Stops listening to cloud device connection events and releases the monitor associated to it.
	 */
	public void stopConnectionListening() {
		// Wakes the waiting listener thread before the monitor is deleted.
		synchronized (connectionLock) {
			// Notify the threads to continue so the monitor is released.
			connectionLock.notifyAll();
		}

		// Clearing the field lets a later startConnectionListening create a new monitor.
		if (connectionMonitor != null) {
			monitorClient.deleteMonitor(connectionMonitor);
			connectionMonitor = null;
		}
	}


	/**
	 * Check if a device, identified by his VID and device type, is supported by
	 * the current platforms associated to the cloud device discovery.
	 *
	 * @param vid The device VID.
	 * @param deviceType The device type.
	 *
	 * @return {@code true} if the device is supported, {@code false} otherwise.
	 */
	private boolean isDeviceSupported(long vid, String deviceType) {
		for (CloudPlatform cloudPlatform: platforms) {
			if (cloudPlatform.getVendorId() == vid && cloudPlatform.matchesType(deviceType))
				return true;
		}
		return false;
	}

	/**
	 * Check whether SM/UDP is enabled or not.
	 *
	 * @param capabilities The supported capabilities of the device.
	 *
	 * @return {@code true} if SM/UDP is enabled, {@code false} otherwise.
	 */
	private boolean isSmUdpEnabled(long capabilities) {
		// The argument holds the capabilities mask. The cast keeps only the low
		// 32 bits, and bit 13 flags SM/UDP.
		return ByteUtils.isBitEnabled((int) capabilities, 13);
	}

	/**
	 * Check whether the CLI service is available or not.
	 *
	 * @param capabilities The supported capabilities of the device.
	 *
	 * @return {@code true} if the CLI service is available, {@code false} otherwise.
	 */
	private boolean isCliAvailable(long capabilities) {
		// Bit 17 of the same capabilities mask flags the CLI service.
		return ByteUtils.isBitEnabled((int) capabilities, 17);
	}

	/**
	 * Sanitizes the group path of a device.
	 *
	 * <p>The group path to sanitize contains the full group path of the device as returned by the cloud service.
	 *
	 * @param groupPath The group path to sanitize.
	 *
	 * @return The group path of the device with everything up to its second {@code /} and the trailing
	 * {@code /} removed if they exist.
	 */
	private String sanitizeGroupPath(String groupPath) {
		// groupPath must not be null. For example, "/123/Group1/Sub/" becomes "123/Group1/Sub/",
		// then "Group1/Sub/", then "Group1/Sub". A path with one slash keeps only what follows it,
		// and one with none is kept whole.
		String groupSuffix = "/";
		int ind = groupPath.indexOf(groupSuffix);
		if (ind != -1) {
			groupPath = groupPath.substring(ind + 1);
			ind = groupPath.indexOf(groupSuffix);
			if (ind != -1)
				groupPath = groupPath.substring(ind + 1);
		}
		// Only a single trailing slash is removed.
		if (groupPath.endsWith(groupSuffix))
			groupPath = groupPath.substring(0, groupPath.length() - 1);
		return groupPath;
	}

	/**
	 * Creates a new device.
	 *
	 * @param devID The device ID.
	 * @param vid The device VID.
	 * @param devType The device type.
	 * @param isOnline The device connection state.
	 * @param dpName The device name.
	 * @param extAddr The extended address of the device.
	 * @param cellularModemID The cellular modem ID.
	 * @param firmwareVersion The device's firmware version.
	 * @param isSmUdpEnabled Whether SM/UDP is enabled in the device.
	 * @param isCliAvailable Whether the CLI service is available in the device.
	 * @param group The group of the device.
	 * @param geoposition The geoposition of the device.
	 *
	 * @return The new device with the given properties.
	 */
	private CloudDevice createDevice(String devID, long vid, String devType, boolean isOnline, String dpName,
									 String extAddr, String cellularModemID, String firmwareVersion,
									 boolean isSmUdpEnabled, boolean isCliAvailable, String group, Geoposition geoposition) {
		CloudDevice cloudDevice = new CloudDevice(cloudAccount, devID, devType, vid, isOnline);
		cloudDevice.setName(dpName);
		cloudDevice.setFirmwareVersion(firmwareVersion);
		cloudDevice.setSmUdpEnabled(isSmUdpEnabled);
		cloudDevice.setCliAvailable(isCliAvailable);
		cloudDevice.setGroup(group);
		cloudDevice.setGeoposition(geoposition);

		// Set the device address.
		if (extAddr != null) {
			// Address priority is extended address, then cellular modem ID, then a value derived
			// from the device ID. Colons are stripped, so "01:02:03" becomes "010203".
			cloudDevice.setAddress(extAddr.replace(":", ""));
		} else if (cellularModemID != null) {
			cloudDevice.setAddress(cellularModemID);
			cloudDevice.setFirmwareVersion(firmwareVersion);
		} else {
			// IDs with this prefix use the characters from index 19 onward with dashes removed.
			// Other IDs are converted to a MAC address with colons stripped.
			if (devID.startsWith("00010000")) {
				cloudDevice.setAddress(devID.substring(19).replace("-", ""));
			} else {
				MacAddress macAddress = MacAddress.from(DeviceID.from(devID));
				cloudDevice.setAddress(macAddress.toString().replace(":", ""));
			}
		}

		return cloudDevice;
	}

	/**
	 * Refreshes the cloud device information.
	 *
	 * @param cloudDevice The cloud device to refresh.
	 */
	public static void refreshDevice(CloudDevice cloudDevice) {
		// Static, so it works from the device's own account rather than a discovery instance.
		// Errors are only logged and leave the device unchanged. Fields are overwritten only when
		// the device is found, capabilities only when present, and address and geoposition are
		// never refreshed.
		DevicesWsClient devicesWsClient = cloudDevice.getAccount().getClient().getDevicesClient("1");
		try {
			DevicesResource deviceInfo = devicesWsClient.getDevice(cloudDevice.getDeviceID().toString());
			if (deviceInfo != null) {
				cloudDevice.setName(deviceInfo.getName());
				cloudDevice.setConnected(STATUS_CONNECTED_STR.equalsIgnoreCase(deviceInfo.getConnection_status()));
				cloudDevice.setFirmwareVersion(deviceInfo.getFirmware_version());
				cloudDevice.setGroup(deviceInfo.getGroup());
				if (deviceInfo.getCapabilities() != null) {
					cloudDevice.setSmUdpEnabled(deviceInfo.getCapabilities().isSm_udp_enabled());
					cloudDevice.setCliAvailable(deviceInfo.getCapabilities().isCli_service_available());
				}
			}
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, CloudDeviceDiscovery.class);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Must stay consistent with equals: both use only cloudAccount. Two discoveries on the
		// same account with different platforms are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cloudAccount == null) ? 0 : cloudAccount.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CloudDeviceDiscovery))
			return false;
		CloudDeviceDiscovery other = (CloudDeviceDiscovery) obj;
		if (cloudAccount == null) {
			if (other.cloudAccount != null)
				return false;
		} else if (!cloudAccount.equals(other.cloudAccount))
			return false;
		return true;
	}
}
