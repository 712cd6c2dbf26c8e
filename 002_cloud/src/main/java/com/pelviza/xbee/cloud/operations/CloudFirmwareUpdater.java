package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.monitor.Monitor;
import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.client.monitor.PushMessageListener;
import com.pelviza.client.resource.AutomationResource;
import com.pelviza.client.resource.DeviceCoreResource;
import com.pelviza.client.resource.FirmwareUpdateProgressEntryResource;
import com.pelviza.client.resource.FirmwareUpdateProgressResource;
import com.pelviza.client.resource.FirmwareUpdateRequestResource;
import com.pelviza.client.resource.FirmwareUpdateResource;
import com.pelviza.client.resource.FirmwareUpdateResponseResource;
import com.pelviza.client.resource.Page;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.client.resource.RunNowResource;
import com.pelviza.client.resource.StepResource;
import com.pelviza.client.resource.TargetsResource;
import com.pelviza.client.ws.AutomationsWsClient;
import com.pelviza.client.ws.FirmwareUpdatesWsClient;
import com.pelviza.edpsim.ConnectionListener;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a firmware update on one cloud device in one of two ways. updateFirmware() starts it and
 * blocks until the job ends. scheduleFirmwareUpdate() registers an automation, runs it, and
 * returns without waiting for the firmware result.
 */
public class CloudFirmwareUpdater {

	public static final String TASK_UPDATING_FW = XBeeCloudAddon.getBundle().getString("firmware.updating");
	/**
	 * The name is derived from the binary file name, so the same firmware file always maps to the
	 * same automation. Both the "already exists" handling and isAlreadyScheduled() depend on this.
	 */
	private static final String AUTOMATION_NAME = "com.pelviza.xbee.cloud-firmware_update-%s";

	/**
	 * Milliseconds the polling loop waits for a monitor notification before querying the job
	 * status itself.
	 */
	private static final int JOB_POLLING_TIMEOUT = 10000;
	/**
	 * Milliseconds, 30 s, to wait for the monitor to report a connection before giving up.
	 */
	private static final int MONITOR_TIMEOUT = 30000;

	// XBee cloud device to perform the firmware update.
	private CloudDevice cloudDevice;

	// Update listener to get the updating process events.
	private ICloudFirmwareUpdateListener listener;

	// Cloud client-related clients to perform the firmware update.
	private DeviceCloudClient client;
	private MonitorClient monitorClient;
	private FirmwareUpdatesWsClient fwUpdatesClient;
	private AutomationsWsClient automationsClient;
	private Monitor monitor;

	private String firmwareVersion;
	private File binaryFile;

	/**
	 * Set by either the polling loop or getFirmwareUpdateResult(), which runs from the monitor
	 * callback. The polling loop exits once it is true.
	 */
	private boolean fwUpdateFinished;
	/**
	 * Id of the job started by this updater. Results carrying any other id are ignored by
	 * getFirmwareUpdateResult().
	 */
	private long firmwareUpdateId;
	private String errorMessage;

	private final Object monConnLock = new Object();
	private final Object fwUpdateLock = new Object();

	private String automationName;

	/**
	 * Class constructor. Instantiates a new {@code CloudFirmwareUpdater} object with the provided
	 * parameters.
	 * 
	 * @param cloudDevice The XBee cloud device to perform the firmware update.
	 * @param firmware The XBee firmware to upload into the device.
	 * @param listener The update listener to get the update process events.
	 */
	public CloudFirmwareUpdater(CloudDevice cloudDevice, XBeeFirmware firmware, ICloudFirmwareUpdateListener listener) {
		this.cloudDevice = cloudDevice;
		this.listener = listener;

		// Initializes the cloud client-related objects with API version 1.
		client = cloudDevice.getAccount().getClient();
		monitorClient = client.getMonitorClient();
		fwUpdatesClient = client.getFirmwareUpdatesClient("1");
		automationsClient = client.getAutomationsClient("1");

		firmwareVersion = CloudUtils.xbeeToDotted(firmware.getFirmwareVersion());
		binaryFile = new File(firmware.getBinaryFileWithExtensionPath());
		automationName = String.format(AUTOMATION_NAME, binaryFile.getName());
	}

	/**
	 * Performs the firmware update into the cloud device.
	 * 
	 * @return {@code true} if the update completed successfully. {@code false} otherwise.
	 */
	public boolean updateFirmware() {
		// Notify the start of the firmware update.
		listener.startUpdate();
		// Create the monitor to detect firmware update completion.
		listener.startTask(XBeeCloudAddon.getBundle().getString("firmware.preparing"));
		// Reset here so a second call on the same instance does not reuse the previous run's
		// outcome.
		errorMessage = null;
		fwUpdateFinished = false;
		try {
			monitor = CloudUtils.createTcpMonitor(monitorClient, "DeviceCore");
			// Subscribe to the monitor connection events to detect when it is connected.
			monitor.addMonitorConnectionListener(new ConnectionListener<Monitor>() {
				@Override
				public void connection(Monitor connectedMonitor) {
					synchronized (monConnLock) {
						// Wakes the bounded wait in updateFirmware() as soon as the monitor connects.
						monConnLock.notifyAll();
					}
				}

				@Override
				public void disconnection(Monitor disconnectedMonitor) {
					monitorClient.deleteMonitor(disconnectedMonitor);
				}
			});

			// Connect the monitor.
			monitor.connect();
			// connect() may return before the connection is up, so wait at most MONITOR_TIMEOUT.
			// An interrupt only ends the wait early, because the state is checked again below.
			if (!monitor.isConnected()) {
				synchronized (monConnLock) {
					try {
						monConnLock.wait(MONITOR_TIMEOUT);
					} catch (InterruptedException e) {}
				}
			}
			// Monitor is still not connected...
			if (!monitor.isConnected()) {
				listener.error(null, XBeeCloudAddon.getBundle().getString("firmware.error.monitor"));
				return false;
			} else
				listener.finishTask();
			// Monitor is connected with the device, perform firmware update.
			listener.startTask(TASK_UPDATING_FW);
			// Create firmware update request.
			FirmwareUpdateRequestResource request = new FirmwareUpdateRequestResource();
			request.setTargets(TargetsResource.ofDevices(cloudDevice.getDeviceID().toString()));
			request.setVersion(firmwareVersion);
			request.setWaitForReconnect(true);
			Page<FirmwareUpdateResponseResource> page = fwUpdatesClient.runFirmwareUpdate(request);
			// An empty page means no job was started, so there is no id to follow.
			if (page.getItems() == null || page.getItems().isEmpty()) {
				listener.error(null, XBeeCloudAddon.getBundle().getString("firmware.error.no_executed"));
				return false;
			}
			// The request targets a single device, so only the first response item is examined.
			FirmwareUpdateResponseResource response = page.getItems().get(0);
			if (response.isError()) {
				listener.error(null, response.getError());
				return false;
			}
			firmwareUpdateId = response.getId();
			listener.logLine("");
			// Subscribe to monitor messages, which will be triggered when the firmware update finishes.
			monitor.registerListener(new PushMessageListener<DeviceCoreResource>() {
				@Override
				public void messageReceived(PushMessage<DeviceCoreResource> message) {
					// Listen for DeviceCore connection status messages.
					if (message.getResource().getDevConnectwareId().equals(cloudDevice.getDeviceID().toString())
							&& message.getResource().getDpConnectionStatus() == 1)
						getFirmwareUpdateResult();
				}
			}, DeviceCoreResource.class);
			FirmwareUpdateResource firmwareUpdate = null;
			// Each pass waits up to 10 s, or less if notified, then polls by device id.
			// "successful", "failed" and "canceled" are terminal; any other status is treated as
			// still running.
			while (!fwUpdateFinished) {
				try {
					synchronized (fwUpdateLock) {
						fwUpdateLock.wait(JOB_POLLING_TIMEOUT);
					}
				} catch (InterruptedException e) {}
				firmwareUpdate = fwUpdatesClient.getFirmwareUpdateByDeviceId(cloudDevice.getDeviceID().toString());
				String status = firmwareUpdate.getStatus();
				if (status.equals("successful")
						|| status.equals("failed")
						|| status.equals("canceled")) {
					errorMessage = firmwareUpdate.getErrorMessage();
					if (errorMessage == null && !status.equals("successful"))
						errorMessage = MessageFormat.format(XBeeCloudAddon.getBundle().getString("firmware.error.status"), status);
					fwUpdateFinished = true;
					break;
				}
				// Ask for the progress of the ongoing firmware update.
				try {
					FirmwareUpdateProgressResource fwUpdateProgress = fwUpdatesClient.getFirmwareUpdateProgress(firmwareUpdateId);
					if (fwUpdateProgress.getProgress() != null && !fwUpdateProgress.getProgress().isEmpty()) {
						FirmwareUpdateProgressEntryResource progress = fwUpdateProgress.getProgress().get(0);
						// 100 is reported as 99 so that 100 is only sent after a terminal status
						// has been seen.
						listener.newProgress(progress.getStatus() == 100 ? 99 : progress.getStatus());
						listener.logLine(progress.getMessage());
					}
				} catch (Exception e) {
					AppLogger.logError(e.getMessage(), e, getClass());
				}
			}
			// The outcome is decided by whether an error message was recorded; a failed or canceled
			// job always records one.
			if (errorMessage == null) {
				listener.newProgress(100);
				listener.finishTask();
				listener.finishUpdate();
				return true;
			}
			listener.error(null, errorMessage);
			return false;
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			String message = e.getMessage();
			if (e instanceof BadStatusException)
				message = CloudUtils.getErrorMessageFromException((BadStatusException)e);
			// Gives the server up to 10 s to report a failed or canceled job so its message can
			// replace the exception text. A "successful" status is not accepted here.
			try {
				getFirmwareUpdateResult(true);
			} catch (Exception e2) {
				AppLogger.logError(e2.getMessage(), e2, getClass());
			}
			listener.error(null, errorMessage != null ? errorMessage : message);
			return false;
		} finally {
			if (monitor != null) {
				try {
					// Close the monitor if connected.
					monitor.disconnect();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Returns true once the automation run has been requested. The steps run in order: request a
	 * connection, update the firmware and wait for the reconnect, then disconnect.
	 */
	public boolean scheduleFirmwareUpdate() {
		// Notify the start of the firmware update.
		listener.startUpdate();
		// Notify the start of the scheduling task.
		listener.startTask(XBeeCloudAddon.getBundle().getString("firmware.scheduling"));
		try {
			// Now create the firmware update automation.
			// Steps for the automation itself.
			List<StepResource> steps = new ArrayList<>();
			// Request connect step.
			StepResource requestStep = new StepResource();
			requestStep.setType("sm_request_connect");
			steps.add(requestStep);
			// Firmware update step.
			StepResource fwUpdateStep = new StepResource();
			fwUpdateStep.setType("firmware_update");
			fwUpdateStep.setAllow_offline(true);
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("type", cloudDevice.getType());
			parameters.put("vendor_id", String.valueOf(cloudDevice.getVendorId()));
			parameters.put("version", firmwareVersion);
			parameters.put("wait_for_reconnect", true);
			fwUpdateStep.setParameters(parameters);
			steps.add(fwUpdateStep);
			// Disconnect step.
			StepResource disconnectStep = new StepResource();
			disconnectStep.setType("disconnect");
			steps.add(disconnectStep);
			// Create the automation.
			AutomationResource automation = new AutomationResource(automationName, null, steps);
			try {
				automationsClient.create(automation);
			} catch (BadStatusException e) {
				// Scheduling the same firmware file again reuses the existing automation. Any
				// other creation error is rethrown.
				if (!e.getMessage().contains("already exists"))
					throw e;
			}
			// Create the automation trigger.
			RunNowResource trigger = new RunNowResource();
			trigger.setAutomationName(automationName);
			trigger.setTargets(TargetsResource.ofDevices(cloudDevice.getDeviceID().toString()));
			automationsClient.runNow(trigger);
			listener.finishTask();
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			String message = e.getMessage();
			if (e instanceof BadStatusException)
				message = CloudUtils.getErrorMessageFromException((BadStatusException)e);
			listener.error(null, message);
			return false;
		}
		listener.finishUpdate();
		return true;
	}

	/**
	 * Checks if the firmware update of this updater is already scheduled into the cloud device.
	 * 
	 * @return {@code true} if the firmware update is already scheduled into the cloud device,
	 *         {@code false} otherwise.
	 */
	public boolean isAlreadyScheduled() {
		return CloudUtils.isAutomationActive(cloudDevice, automationName);
	}


	/**
	 * Method invoked to get the firmware update result (success or fail). Only performed if we get
	 * a device connection event targeting the current ongoing firmware update.
	 */
	private void getFirmwareUpdateResult() {
		getFirmwareUpdateResult(false);
	}

	/**
	 * Polls about once per second for at most 10 s; interrupts only shorten the sleep. With
	 * waitUntilSuccessful false it stops at the first answer, terminal or not. With true it keeps
	 * polling until the status is failed or canceled, or time runs out.
	 */
	private void getFirmwareUpdateResult(boolean waitUntilSuccessful) {
		// There might be cases on which the monitor message arrives while we're processing
		// a previous firmware update.
		FirmwareUpdateResource result;
		long endTime = System.currentTimeMillis() + 10000;
		// Make sure to ask for the result during a maximum of 10 seconds.
		while (System.currentTimeMillis() < endTime) {
			// Get the firmware update result to know if it was a success.
			result = fwUpdatesClient.getFirmwareUpdateByDeviceId(cloudDevice.getDeviceID().toString());
			// The latest job for the device is not this one, for example a reconnect left over
			// from an earlier update. State is left untouched.
			if (result.getId() != firmwareUpdateId)
				return;
			String status = result.getStatus();
			if (status.equals("successful")
					|| status.equals("failed")
					|| status.equals("canceled")) {
				// Break the loop only if we do not have to wait 'til successful, or if said
				// otherwise, the current status of the update is different to SUCCESSFUL.
				if (!waitUntilSuccessful || !status.equals("successful")) {
					errorMessage = result.getErrorMessage();
					if (errorMessage == null && !status.equals("successful"))
						errorMessage = MessageFormat.format(XBeeCloudAddon.getBundle().getString("firmware.error.status"), status);
					fwUpdateFinished = true;
					synchronized (fwUpdateLock) {
						fwUpdateLock.notifyAll();
					}
					break;
				}
			} else if (!waitUntilSuccessful)
				break;
			try {
				// Try again.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
	}
}
