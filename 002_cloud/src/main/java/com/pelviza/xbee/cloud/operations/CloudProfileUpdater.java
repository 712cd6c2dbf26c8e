package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.ConfigResource;
import com.pelviza.client.resource.ConfigTriggerResource;
import com.pelviza.client.resource.FilesResource;
import com.pelviza.client.resource.Page;
import com.pelviza.client.ws.ConfigsWsClient;
import com.pelviza.client.ws.FilesWsClient;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.utils.CloudUtils;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;

/**
 * Uploads an XBee profile into the "xbee_profiles" fileset and applies it through a configuration
 * that is scanned manually, remediates, and is triggered at once for this device.
 */
public class CloudProfileUpdater {

	private static final String FILESET_NAME = "xbee_profiles";

	private static final String CONFIG_NAME_PREFIX = "com.pelviza.xbee.cloud-profile_update";
	private static final String CONFIG_NAME = CONFIG_NAME_PREFIX + "-%s";

	private static final String SCAN_FREQ_MANUAL = "manual";

	/**
	 * Matches only enabled configurations created by this class for the given group and type.
	 * disableConfigAndCreate() depends on it to find the one to replace.
	 */
	private static final String CONFIG_QUERY = "groups='%s' and type='%s' and enabled='true' and name startsWith '" + CONFIG_NAME_PREFIX + "'";

	// XBee cloud device to perform the profile update.
	private CloudDevice cloudDevice;

	private File xbeeProfile;

	// Update listener to get the updating process events.
	private ICloudFirmwareUpdateListener listener;

	// Cloud client-related clients to perform the profile update.
	private ConfigsWsClient configsClient;
	private FilesWsClient filesClient;

	/**
	 * Class constructor. Instantiates a new {@code CloudProfileUpdater} object with the provided
	 * parameters.
	 * 
	 * @param cloudDevice The XBee cloud device to perform the profile update.
	 * @param xbeeProfile The XBee profile to apply on the device.
	 * @param listener The update listener to get the update process events.
	 */
	public CloudProfileUpdater(CloudDevice cloudDevice, File xbeeProfile, ICloudFirmwareUpdateListener listener) {
		this.cloudDevice = cloudDevice;
		this.xbeeProfile = xbeeProfile;
		this.listener = listener;

		// Initializes the cloud client-related objects with API version 1.
		DeviceCloudClient client = cloudDevice.getAccount().getClient();
		configsClient = client.getConfigsClient("1");
		filesClient = client.getFilesClient("1");
	}

	/**
	 * Applies the profile with the provided path into the cloud device.
	 * 
	 * @return {@code true} if the update completed successfully. {@code false} otherwise.
	 */
	public boolean applyProfile() {
		// Notify the start of the profile update.
		listener.startUpdate();
		// Upload the profile into the cloud.
		listener.startTask(XBeeCloudAddon.getBundle().getString("profile.uploading"));
		// Make sure the profile does not exist...
		try {
			// Removes a same-named file from an earlier upload before creating it again. Any
			// failure, including the file not existing, is ignored.
			filesClient.delete(FILESET_NAME, xbeeProfile.getName());
		} catch (Exception ex) {
			// Ignore any exception.
		}
		// Now upload the file.
		FilesResource file = null;
		String configPath = null;
		// Only IOException is reported here; other exceptions from the upload propagate to the
		// caller.
		try {
			file = filesClient.create(FILESET_NAME, xbeeProfile.getName(),
				FileUtils.openInputStream(xbeeProfile), ContentType.APPLICATION_OCTET_STREAM);
			// Path format is fileset/name, e.g. "xbee_profiles/my.xpro".
			configPath = file.getFileset() + "/" + file.getName();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			listener.error(null, e.getMessage());
			return false;
		}
		listener.finishTask();
		// Create a new configuration and schedule it to be executed immediately.
		listener.startTask(XBeeCloudAddon.getBundle().getString("profile.creating"));
		try {
			createAndRunConfig(configPath);
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			String message = e.getMessage();
			if (e instanceof BadStatusException) {
				message = CloudUtils.getErrorMessageFromException((BadStatusException)e);
				// When the server reports an enabled config already exists, the existing one is
				// disabled and creation is retried once.
				if (message.contains("enabled config") && message.contains("already exists")) {
					// Try to disable a previous profile update configuration and create a new one.
					try {
						if (disableConfigAndCreate(configPath)) {
							listener.finishTask();
							listener.finishUpdate();
							return true;
						}
					} catch (Exception ex) {
						AppLogger.logError(ex.getMessage(), ex, getClass());
						message = ex.getMessage();
						if (ex instanceof BadStatusException)
							message = CloudUtils.getErrorMessageFromException((BadStatusException)ex);
					}
					// Keeps one sentence break before the hint, e.g. "Error" or "Error." both
					// become "Error. <hint>".
					message += message.endsWith(".") ? " " : ". ";
					message += XBeeCloudAddon.getBundle().getString("profile.error.disable_config");
				}
			}
			// Delete previously uploaded file.
			try {
				filesClient.delete(FILESET_NAME, xbeeProfile.getName());
			} catch (Exception ex) {
				// Ignore any exception.
			}
			listener.error(null, message);
			return false;
		}
		listener.finishTask();
		listener.finishUpdate();
		return true;
	}

	/**
	 * Disables any previous enabled XBee profile update configuration and creates a new one with the provided
	 * path to the profile file.
	 *
	 * @param configPath The path to the XBee profile update file.
	 *
	 * @return {@code true}  if the operation completed successfully, {@code false} otherwise.
	 */
	private boolean disableConfigAndCreate(String configPath) {
		Page<ConfigResource> configsPage = configsClient.getConfigs(
			String.format(CONFIG_QUERY, StringUtils.isBlank(cloudDevice.getGroup()) ? "/" : cloudDevice.getGroup(), cloudDevice.getType()));
		// Exactly one match is required. With zero or several matches nothing is disabled and the
		// caller reports the error.
		if (configsPage.getItems().size() != 1)
			return false;
		ConfigResource configToDisable = configsPage.getItems().get(0);
		// Sent with only the id and the enabled flag set.
		ConfigResource disabledConfig = new ConfigResource();
		disabledConfig.setId(configToDisable.getId());
		disabledConfig.setEnabled(false);
		configsClient.update(disabledConfig);
		createAndRunConfig(configPath);
		return true;
	}

	/**
	 * Creates a new XBee profile update configuration associated to the current cloud device and runs it.
	 *
	 * @param configPath The path to the XBee profile update file.
	 */
	private void createAndRunConfig(String configPath) {
		ConfigResource configResource = new ConfigResource();
		// The current time in milliseconds keeps the name different on every call.
		configResource.setName(String.format(CONFIG_NAME, System.currentTimeMillis()));
		configResource.setVendor_id(cloudDevice.getVendorId());
		configResource.setType(cloudDevice.getType());
		configResource.setXbee_profile(configPath);
		configResource.setGroups(Stream.of(cloudDevice.getGroup()).collect(Collectors.toSet()));
		configResource.setScan_frequency(SCAN_FREQ_MANUAL);
		configResource.setRemediate(true);
		configResource.setEnabled(true);
		// Schedule it.
		ConfigTriggerResource configTrigger = new ConfigTriggerResource();
		configTrigger.setDevices(Stream.of(cloudDevice.getDeviceID().toString()).collect(Collectors.toSet()));
		// The configuration is created before the scan is requested; the scan targets only this
		// device.
		configsClient.create(configResource);
		configsClient.scanNow(configTrigger);
	}
}
