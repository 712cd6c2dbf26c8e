package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.SimpleHttpResponse;
import com.pelviza.client.resource.AutomationResource;
import com.pelviza.client.resource.StepResource;
import com.pelviza.client.sci.DeliveryFailureException;
import com.pelviza.client.sci.DeviceErrorException;
import com.pelviza.client.sci.JobOptions;
import com.pelviza.client.sci.RciReply;
import com.pelviza.client.sci.RciRequest;
import com.pelviza.client.sci.RciRequestBuilder;
import com.pelviza.client.sci.SciClient;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.tools.CloudDescriptorWriter;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;

public class CloudConfiguration {

	/**
	 * The element name is put into the pattern twice and is not quoted, so any regex metacharacter
	 * in a name is read as pattern syntax. Because of DOTALL and the greedy outer groups, the
	 * capture runs from the last "<name>" that still has a closing tag after it to the last
	 * "</name>". For example, for name "ap", "...<ap>1</ap>..." gives "1", and an empty element
	 * gives "".
	 */
	private static final String PATTERN_AT_RESPONSE = ".*<%s>(.*)</%s>.*";

	private static final String URI_SM_UDP = "https://%s/ws/v1/devices/inventory/%s";
	private static final String CONTENT_SM_UDP = "{\"capabilities\":{\"sm_udp_enabled\":%s}}";
	private static final String AUTOMATION_WRITE_NAME = "com.pelviza.xbee.cloud-write_settings-%s";
	private static final String AUTOMATION_READ_NAME = "com.pelviza.xbee.cloud-read_settings-%s";

	/**
	 * These flags are static and shared by every device and every caller. They describe only the
	 * most recent read or write, are cleared at its start, and are set again by the synchronize
	 * methods. The accessors at the end of the class read them.
	 */
	static boolean portConfigChanged = false;
	static boolean modeChanged = false;
	static boolean nameChanged = false;
	static boolean fwChanged = false;
	static boolean encryptionChanged = false;
	static boolean typeChanged = false;
	static boolean allSettingsRead = false;
	static boolean allSettingsWritten = false;
	static boolean leaveNetwork = false;
	static boolean resetDevice = false;

	/**
	 * Reads the setting parameter that belongs to the cloud element with the
	 * provided {@code name}.
	 * 
	 * <p><b>IMPORTANT NOTE:</b>It is <b>strongly</b> recommended to gather all 
	 * the settings at once using {@code readSettings} method, rather than using 
	 * this method individually for each setting.</p>
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param name The name of the cloud element associated to the setting. For
	 *             example, 'ap' is the cloud element's name associated to AP 
	 *             setting.
	 * 
	 * @return Value of the setting with the provided cloud element's {@code name}.
	 * 
	 * @throws CloudException If there is any error getting the parameter value.
	 * 
	 * @see #readSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean)
	 */
	public static String readSettingParameter(CloudDevice device, String name) throws CloudException {
		// A null group queries every setting, and the cache is not allowed.
		return readSettingParameter(device, name, null, false);
	}

	/**
	 * Reads the setting parameter that belongs to the cloud element with the
	 * provided {@code name} and {@code group}.
	 * 
	 * <p><b>IMPORTANT NOTE:</b>It is <b>strongly</b> recommended to gather all 
	 * the settings at once using {@code readSettings} method, rather than using 
	 * this method individually for each setting.</p>
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param name The name of the cloud element associated to the setting. For
	 *             example, 'ap' is the cloud element's name associated to AP 
	 *             setting.
	 * @param group The name of the cloud element group associated to the setting.
	 * @param cache Boolean to set whether a cached value may be returned or not.
	 * 
	 * @return Value of the setting with the provided cloud element's {@code name}
	 * 		   and {@code group}.
	 * 
	 * @throws CloudException If there is any error getting the parameter value.
	 * 
	 * @see #readSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean)
	 */
	public static String readSettingParameter(CloudDevice device, String name, 
			String group, boolean cache) throws CloudException {
		return readParameter(device, name, group, cache, false);
	}

	/**
	 * Reads the state parameter that belongs to the cloud element with the
	 * provided {@code name}.
	 * 
	 * @param device Cloud device to get state parameter from.
	 * @param name The name of the cloud element associated to the state. For
	 *             example, rssi is the cloud element's name associated to RSSI 
	 *             state.
	 * 
	 * @return Value of the state with the provided cloud element's {@code name}.
	 * 
	 * @throws CloudException If there is any error getting the parameter value.
	 * 
	 * @see #readStateParameter(CloudDevice, String, String, boolean)
	 */
	public static String readStateParameter(CloudDevice device, String name) 
			throws CloudException {
		// A null group queries every state, and the cache is not allowed.
		return readStateParameter(device, name, null, false);
	}

	/**
	 * Reads the state parameter that belongs to the cloud element with the
	 * provided {@code name} and {@code group}.
	 * 
	 * @param device Cloud device to get state parameter from.
	 * @param name The name of the cloud element associated to the state. For
	 *             example, RSSI is the cloud element's name associated to RSSI 
	 *             state.
	 * @param group The name of the cloud element group associated to the state.
	 * @param cache Boolean to set whether a cached value may be returned or not.
	 * 
	 * @return Value of the state with the provided cloud element's {@code name}
	 * 		   and {@code group}.
	 * 
	 * @throws CloudException If there is any error getting the parameter value.
	 * 
	 * @see #readStateParameter(CloudDevice, String, String, boolean)
	 */
	public static String readStateParameter(CloudDevice device, String name, 
			String group, boolean cache) throws CloudException {
		return readParameter(device, name, group, cache, true);
	}

	/**
	 * Reads the setting parameter that belongs to the cloud element with the
	 * provided {@code name} and {@code group}.
	 * 
	 * <p><b>IMPORTANT NOTE:</b>It is <b>strongly</b> recommended to gather all 
	 * the settings at once using {@code readSettings} method, rather than using 
	 * this method individually for each setting.</p>
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param setting Instance of the {@link AbstractXBeeSetting} to read from.
	 * @param cache Boolean to set whether a cached value may be returned or not.
	 * 
	 * @return Value of the provided {@code setting}. {@code null} if the setting 
	 *         could not be read.
	 * 
	 * @throws CloudException If there is any error getting the parameter value.
	 * 
	 * @see #readSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean)
	 */
	public static String readSettingParameter(CloudDevice device, AbstractXBeeSetting setting, 
			boolean cache) throws CloudException {
		// The element's group and its state flag choose between a query_setting and a query_state
		// command.
		return readParameter(device, setting.getCloudElementName(), setting.getCloudElementGroup(), 
				cache, setting.isState());
	}
	
	/**
	 * Reads the setting parameter that belongs to the cloud element with the
	 * provided {@code name} and {@code group}.
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param name Name of the cloud element associated to the setting/state. For
	 *             example, 'ap' is the cloud element's name associated to AP 
	 *             setting and 'rssi' is the cloud element's name associated to 
	 *             RSSI state.
	 * @param group Group of the cloud element setting. If this parameter is
	 * 			    {@code null} then all the settings/states are queried.
	 * @param cache Boolean to set whether a cached value may be returned or not.
	 * @param state Boolean to set whether the information is about a state or
	 * 			    not. If this parameter is {@code true}, then a query_state
	 * 				RCI command will be sent.
	 * 
	 * @return Value of the setting parameter that belongs to the name and group 
	 *         provided.
	 * 
	 * @throws CloudException If there is any error getting the parameter value.
	 * 
	 * @see #readStateParameter(CloudDevice, String, String, boolean)
	 */
	private synchronized static String readParameter(CloudDevice device, String name, String group,
			boolean cache, boolean state) throws CloudException {
		// This method holds the class lock, so it is serialized with the other synchronized static
		// requests of this class for all devices.
		SciClient sciClient = device.getAccount().getClient().getSciClient();

		// First get the value from XBee device.
		RciRequest rciRequest = null;
		// ALLOW_CACHE lets the service answer from its cache; NO_CACHE forces a query to the
		// device.
		JobOptions.CacheSetting cacheSetting = cache ? JobOptions.CacheSetting.ALLOW_CACHE : JobOptions.CacheSetting.NO_CACHE;
		if (state) {
			// Use query_state RCI command.
			if (group == null)
				rciRequest = RciRequest.queryState();
			else
				rciRequest = RciRequest.queryState(group);
		} else {
			// Use query_setting RCI command.
			if (group == null)
				rciRequest = RciRequest.querySetting();
			else
				rciRequest = RciRequest.querySetting(group);
		}

		RciReply response;
		try {
			response = sciClient
					.prepareRciRequest(rciRequest)
					.cacheSetting(cacheSetting)
					.execute(device.getDeviceID());
		} catch (DeliveryFailureException | DeviceErrorException | BadStatusException e) {
			// A throttled request is sent again by recursion after the 5 s wait of
			// isRequestThrottled. This keeps repeating for as long as the service reports
			// throttling. The class lock is reentrant, so the recursive call does not block itself.
			if (CloudUtils.isRequestThrottled(e))
				return readParameter(device, name, group, cache, state);
			throw new CloudException(e);
		}

		// Check response was successful.
		if (response.isError())
			throw new CloudException(CloudUtils.extractXmlError(response.getErrorString()));

		// Processing the result.
		Pattern pattern = Pattern.compile(String.format(PATTERN_AT_RESPONSE, name, name), 
				Pattern.DOTALL);
		// The whole reply must match, with line breaks included through DOTALL.
		Matcher matcher = pattern.matcher(response.getXML());
		if (!matcher.matches())
			return null;

		return matcher.group(1);
	}

	/**
	 * Reads from the given list of settings all parameter values.
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param settings List of XBee settings to read from the device.
	 * @param cache Boolean to set whether cached values may be returned or not.
	 * 				
	 * @throws CloudException If there is any error reading the parameters in 
	 *         the device.
	 */
	private static void readParameters(CloudDevice device,  
			List<AbstractXBeeSetting> settings, boolean cache) throws CloudException {

		SciClient sciClient = device.getAccount().getClient().getSciClient();

		// Get RCI requests to send.
		JobOptions.CacheSetting cacheSetting = cache ? JobOptions.CacheSetting.ALLOW_CACHE : JobOptions.CacheSetting.NO_CACHE;
		// Only the first generated request is sent, so every setting parsed below must be in it.
		// An empty list fails on get(0).
		List<RciRequest> requests = CloudUtils.readSettings(settings, cache, true);
		RciRequest rciRequest = RciRequest.rciRequest(requests.get(0).asXML());

		RciReply response;
		try {
			response = sciClient
					.prepareRciRequest(rciRequest)
					.cacheSetting(cacheSetting)
					.execute(device.getDeviceID());
		} catch (DeliveryFailureException | DeviceErrorException | BadStatusException e) {
			// After a throttled retry returns, this call must not parse its own missing reply, so
			// it returns directly.
			if (CloudUtils.isRequestThrottled(e))
				readParameters(device, settings, cache);
			else
				throw new CloudException(e);
			return;
		}

		// Check response was successful.
		if (response.isError())
			throw new CloudException(CloudUtils.extractXmlError(response.getErrorString()));

		// A setting whose element is missing from the reply is skipped silently and keeps its
		// previous values. The caller still counts it as read.
		for (AbstractXBeeSetting setting: settings) {
			// Processing the XBee values result.
			String settingValue;
			Pattern pattern = Pattern.compile(String.format(PATTERN_AT_RESPONSE, 
					setting.getCloudElementName(), setting.getCloudElementName()), 
					Pattern.DOTALL);
			Matcher matcher = pattern.matcher(response.getXML());
			if (!matcher.matches())
				continue;

			settingValue = matcher.group(1);
			// Update the setting value
			setting.setCurrentValue(settingValue);
			setting.setXBeeValue(settingValue);

			// Process setting value depending on the field
			CloudUtils.processReadSetting(setting);
		}
	}

	/**
	 * Writes parameter value that belongs to the provided setting to the device.
	 * 
	 * @param device Cloud device to set setting parameter to.
	 * @param setting Setting to write.
	 * 
	 * @throws CloudException If there is any error writing the parameter value
	 *                        or the setting does not have the cloud element's 
	 *                        group set.
	 */
	public synchronized static void writeSettingParameter(CloudDevice device, AbstractXBeeSetting setting)
			throws CloudException {
		SciClient sciClient = device.getAccount().getClient().getSciClient();
		// States are not written.
		if (setting.isState())
			return;
		
		// A write needs the group to address the setting, so a missing or empty group is rejected
		// before any request is built.
		if (setting.getCloudElementGroup() == null || setting.getCloudElementGroup().isEmpty()) {
			throw new CloudException(XBeeCloudAddon.getBundle().getString("error.writing_setting.invalid_group"));
		}

		// Process value if it needs and send it to the XBee device.
		if (setting != null && 
				!(setting instanceof XBeeSettingNoControl) && !(setting instanceof XBeeSettingButton)) {
			String value = CloudUtils.processSettingToWrite(setting);
			RciRequest rciRequest = RciRequest.setSetting(setting.getCloudElementGroup(), 
					setting.getCloudElementName(), value);

			RciReply response;
			try {
				response = sciClient
						.prepareRciRequest(rciRequest)
						.execute(device.getDeviceID());
			} catch (DeliveryFailureException | DeviceErrorException | BadStatusException e) {
				// A throttled write is sent again by recursion. Returning afterwards skips
				// checking the missing reply.
				if (CloudUtils.isRequestThrottled(e))
					writeSettingParameter(device, setting);
				else 
					throw new CloudException(e);
				return;
			}

			// Check response was successful.
			if (response.isError())
				throw new CloudException(CloudUtils.extractXmlError(response.getErrorString()));
		}
	}
	
	/**
	 * Writes settings values to the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * 
	 * @throws CloudException if there is any error writing the setting 
	 *         parameter values.
	 * 
	 * @see #writeSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean)
	 */
	public synchronized static void writeParameters(CloudDevice device,  
			List<AbstractXBeeSetting> settings) throws CloudException {
		SciClient sciClient = device.getAccount().getClient().getSciClient();

		// Get RCI requests to send.
		List<RciRequest> requests = CloudUtils.setSettings(settings, true);
		// Only the first generated request is sent, so it must hold every setting. An empty list
		// fails on get(0).
		RciRequest rciRequest = RciRequest.rciRequest(requests.get(0).asXML());

		RciReply response = null;
		try {
			response = sciClient
					.prepareRciRequest(rciRequest)
					.execute(device.getDeviceID());
		} catch (DeliveryFailureException | DeviceErrorException | BadStatusException e) {
			// A throttled batch is sent again by recursion. Returning afterwards skips checking
			// the missing reply.
			if (CloudUtils.isRequestThrottled(e))
				writeParameters(device, settings);
			else
				throw new CloudException(e);
			return;
		}

		if (response.isError())
			throw new CloudException(CloudUtils.extractXmlError(response.getErrorString()));
	}

	/**
	 * Reads the current value of the provided setting.
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param setting Instance of the {@link AbstractXBeeSetting} which value
	 *                will be read.
	 * @param monitor Monitor to be used by this operation.
	 * 
	 * @return {@code null} if the setting was able to be read, string with the 
	 * 		   error otherwise.
	 */
	public static String readSetting(CloudDevice device, AbstractXBeeSetting setting, 
			IOperationProgressListener monitor) {
		return readSetting(device, setting, monitor, false);
	}
	
	/**
	 * Reads the current value of the provided setting. 
	 * 
	 * @param device Cloud device to get setting parameter from.
	 * @param setting Instance of the {@link AbstractXBeeSetting} which value 
	 *                will be read.
	 * @param monitor Monitor to be used by this operation.
	 * @param cache Boolean to set whether a cached value may be returned or not.
	 * 
	 * @return {@code null} if the setting was able to be read, string with the 
	 * 		   error otherwise.
	 */
	public static String readSetting(CloudDevice device, AbstractXBeeSetting setting, 
			IOperationProgressListener monitor, boolean cache) {
		ArrayList<AbstractXBeeSetting> settingsList = new ArrayList<AbstractXBeeSetting>();
		settingsList.add(setting);
		
		// A single setting is read with its own request, and the monitor is closed when done.
		return readSettings(device, settingsList, monitor, cache, true, true);
	}
	
	/**
	 * Reads all the values of the provided list of settings from the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 * @param cache Boolean to set whether cached values may be returned or not.
	 * 
	 * @return {@code true} if all settings were able to be read, {@code false} 
	 *         otherwise.
	 */
	public static boolean readSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor, boolean cache) {
		// The result is kept in a shared static flag before being returned.
		allSettingsRead = true;
		monitor.startProgress(XBeeCloudAddon.getBundle().getString(cache ? 
				"task.read_cloud_settings.cache" : "task.read_cloud_settings"), true);

		int totalWork = settings.size();

		monitor.beginTask(XBeeCloudAddon.getBundle().getString(cache ? 
				"task.read_cloud_settings.cache" : "task.read_cloud_settings"), totalWork);
		
		// This path reads all settings in a single request and closes the monitor.
		String error = readSettings(device, settings, monitor, cache, true, false);
		if (error != null) {
			monitor.openError(XBeeCloudAddon.getBundle().getString(
					"error.title.read_settings"),
					error);
			allSettingsRead = false;
		}

		monitor.finishProgress();

		return allSettingsRead;
	}
	
	/**
	 * Reads all the values of the provided list of settings from the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 * @param cache Boolean to set whether cached values may be returned or not.
	 * @param setMonitorDone {@code true} to set the monitor done when the operation
	 * 						 finishes, {@code false} to leave it opened.
	 * @param oneByOne {@code true} to read the settings one by one,
	 * 							{@code false} to read all of them in a single request.
	 * 
	 * @return {@code null} if all settings were able to be read, string with the 
	 * 		   error otherwise.
	 */
	public static String readSettings(CloudDevice device, 
			ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener monitor, 
			boolean cache, boolean setMonitorDone, boolean oneByOne) {
		
		// The device type flag is reset here because the read synchronization does not reset it.
		// The reset flag is left as the last write set it.
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		typeChanged = false;
		
		String error = null;
		
		ArrayList<AbstractXBeeSetting> settingsReadOk = new ArrayList<AbstractXBeeSetting>();
		boolean readOk = true;

		if (oneByOne) {
			for (AbstractXBeeSetting setting: settings) {
				
				if (isMonitorCancelled(monitor)) {
					break;
				}
				
				String value = "";
				// A null setting or one without an AT command is left out of the read list without
				// adding an error text.
				if (setting != null && setting.getATCommand() != null && !setting.getATCommand().isEmpty()) {
					readOk = true;
					try {
						String subTask = MessageFormat.format(XBeeCloudAddon.getBundle().getString(cache ? 
								"subtask.reading_parameter.cache" : "subtask.reading_parameter"), 
								setting.getATCommand());
						beginMonitorSubTask(monitor, subTask);
						
						value = readSettingParameter(device, setting, cache);
						// A null value means the element was not in the reply. The error heading
						// is added once, then one item per failing setting.
						if (value == null) {
							readOk = false;
							if (error == null)
								error = XBeeCloudAddon.getBundle().getString("error.reading_settings.list");
							error += MessageFormat.format(XBeeCloudAddon.getBundle().getString(
									"error.reading_setting.list_item"), setting.getATCommand());
						} else {
							// Update the setting value
							setting.setCurrentValue(value);
							setting.setXBeeValue(value);
							
							// Process setting value depending on the field
							CloudUtils.processReadSetting(setting);
						}
					} catch (CloudException e) {
						readOk = false;
						if (error == null)
							 error = XBeeCloudAddon.getBundle().getString("error.reading_settings.list");
						error += MessageFormat.format(XBeeCloudAddon.getBundle().getString(
								"error.reading_setting.list_item"), setting.getATCommand());
						if (StringUtils.isNotBlank(e.getMessage()))
							error += ": " + e.getMessage();
					}
				} else {
					readOk = false;
				}
				
				if (readOk) {
					// If the setting is read -> Add it to the ArrayList
					settingsReadOk.add(setting);
				}
				
				monitorWorked(monitor, 1);
			}
		} else {
			// Cancelling before the batch returns null, which callers take as success, and no
			// synchronization is done.
			if (isMonitorCancelled(monitor))
				return null;
			
			String subTask = XBeeCloudAddon.getBundle().getString(cache ? 
					"subtask.reading_parameters.cache" : "subtask.reading_parameters");
			
			try {
				// read all settings at once
				beginMonitorSubTask(monitor, subTask);
				// The batch read is all or nothing. On success every setting is marked read,
				// including any skipped for a missing element. On failure none are marked read.
				readParameters(device, settings, cache);
				settingsReadOk.addAll(settings);
			} catch (CloudException e) {
				if (error == null)
					error = XBeeCloudAddon.getBundle().getString("error.title.read_settings");
				if (StringUtils.isNotBlank(e.getMessage()))
					error += ": " + e.getMessage();
			}
			// The monitor gets the whole list as done whether or not the batch succeeded.
			monitorWorked(monitor, settings.size());
		}

		if (setMonitorDone) {
			setMonitorDone(monitor);
		}

		// Synchronization still runs after errors or cancellation, using only the settings marked
		// read. An empty list clears the change flags.
		synchronizeReadInfo(device, settingsReadOk);
		return error;
	}
	
	/**
	 * Writes a setting to the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param setting The setting to write.
	 * @param monitor Monitor to be used by this operation.
	 * 
	 * @return {@code null} if all settings were able to be written, string with the 
	 * 		   error otherwise.
	 */
	public static String writeSetting(CloudDevice device, AbstractXBeeSetting setting,
			IOperationProgressListener monitor) {
		ArrayList<AbstractXBeeSetting> settingsList = new ArrayList<AbstractXBeeSetting>();
		settingsList.add(setting);
		// A single setting is written on its own, and the monitor is closed when done.
		return writeSettings(device, settingsList, monitor, true, true, true);
	}
	
	/**
	 * Writes all values of the provided list of settings to the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param refreshValues {@code true} to refresh settings values from XBee device,
	 * 						{@code false} to refresh only the local cache.
	 * @param silentMode {@code true} to show no message boxes when the operation finishes,
	 * 					 {@code false} otherwise.
	 * @param monitor Monitor to be used by this operation.
	 * 
	 * @return {@code true} if all settings were able to be written, {@code false} 
	 *         otherwise.
	 * 
	 * @see #writeSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean)
	 */
	public static boolean writeSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, 
			boolean refreshValues, boolean silentMode, IOperationProgressListener monitor) {
		allSettingsWritten = true;
		monitor.startProgress(XBeeCloudAddon.getBundle().getString("task.write_cloud_settings"), true);
        
		int totalWork = settings.size();

		monitor.beginTask(XBeeCloudAddon.getBundle().getString("task.write_cloud_settings"), totalWork);
		
		// The delegated overload closes the monitor and writes all settings in a single request.
		String error = writeSettings(device, settings, monitor, refreshValues);
		if (error != null) {
			if (!silentMode) {
				monitor.openError(XBeeCloudAddon.getBundle().getString(
						"error.title.write_settings"), error);
			}
			allSettingsWritten = false;
		}

		monitor.finishProgress();

		return allSettingsWritten;
	}
	
	/**
	 * Writes all values of the provided list of settings to the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 * 
	 * @return {@code null} if all settings were able to be written, string with the 
	 * 		   error otherwise.
	 * 
	 * @see #writeSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean)
	 */
	public static String writeSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor) {
		return writeSettings(device, settings, monitor, true);
	}
	
	/**
	 * Writes all values of the provided list of settings to the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 * @param refreshValues {@code true} to refresh settings values from XBee device,
	 * 						{@code false} to refresh only the local cache.
	 * 
	 * @return {@code null} if all settings were able to be written, string with the 
	 * 		   error otherwise.
	 * 
	 * @see #writeSettings(CloudDevice, ArrayList, IOperationProgressListener, boolean, boolean, boolean)
	 */
	public static String writeSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor, boolean refreshValues) {
		return writeSettings(device, 
				settings,
				monitor, 
				refreshValues, 
				true,
				false);
	}

	/**
	 * Writes all values of the provided list of settings to the cloud device.
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 * @param refreshValues {@code true} to refresh settings values from XBee device,
	 * 						{@code false} to refresh only the local cache.
	 * @param setMonitorDone {@code true} to set the monitor done when the operation
	 * 						 finishes, {@code false} to leave it opened.
	 * @param oneByOne {@code true} to write the settings one by one,
	 * 							{@code false} to write all of them in a single request.
	 * 
	 * @return {@code null} if all settings were able to be written, string with the 
	 * 		   error otherwise.
	 */
	public static String writeSettings(CloudDevice device, 
			ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor, 
			boolean refreshValues,
			boolean setMonitorDone, 
			boolean oneByOne) {
		
		// The device type flag is left alone here; the written synchronization resets it.
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		resetDevice = false;

		ArrayList<AbstractXBeeSetting> settingsWrittenOk = new ArrayList<AbstractXBeeSetting>();

		boolean writeOk = true;

		String error = null;

		if (oneByOne) {
			for (AbstractXBeeSetting setting: settings) {
				
				if (isMonitorCancelled(monitor))
					break;

				// Settings with no AT command or an empty current value are not sent and not
				// reported as errors. They are only left out of the written list.
				if (setting.getATCommand() == null || setting.getCurrentValue().isEmpty())
					writeOk = false;
				else
				{
					writeOk = true;
					try {
						String subTask = MessageFormat.format(XBeeCloudAddon.getBundle().getString(
								"subtask.writing_parameter"), setting.getATCommand());
						beginMonitorSubTask(monitor, subTask);
						
						writeSettingParameter(device, setting);
						// The XBee value is updated only after the write succeeds, so on failure
						// it still shows the last confirmed value.
						setting.setXBeeValue(setting.getCurrentValue());
					} catch (CloudException e) {
						writeOk = false;
						if (error == null) {
							error = XBeeCloudAddon.getBundle().getString("error.writing_settings.list");
						}
						error += MessageFormat.format(XBeeCloudAddon.getBundle().getString(
								"error.writing_setting.list_item"), setting.getATCommand());
						if (StringUtils.isNotBlank(e.getMessage())) {
							error += ": " + e.getMessage();
						}
					}
				}

				if (writeOk)
					// If the setting is written -> Add it to the ArrayList
					settingsWrittenOk.add(setting);

				monitorWorked(monitor, 1);
			}
		} else {
			
			// Cancelling before the batch returns null, which callers take as success, and no
			// synchronization is done.
			if (isMonitorCancelled(monitor))
				return null;
			
			String subTask = XBeeCloudAddon.getBundle().getString("subtask.writing_parameters"); 
			
			try {
				// Write all settings at once.
				beginMonitorSubTask(monitor, subTask);
				
				// On success every setting is marked written and its XBee value set to the current
				// value. If the batch throws, none are marked, and the monitor gets no work for
				// this list.
				writeParameters(device, settings);
				for (AbstractXBeeSetting setting: settings) {
					setting.setXBeeValue(setting.getCurrentValue());
					settingsWrittenOk.add(setting);
					monitorWorked(monitor, 1);
				}
			} catch (CloudException e) {
				if (error == null) {
					error = XBeeCloudAddon.getBundle().getString("error.title.write_settings");
				}
				if (StringUtils.isNotBlank(e.getMessage())) {
					error += ": " + e.getMessage();
				}
			}
		}

		if (setMonitorDone) {
			setMonitorDone(monitor);
		}

		synchronizeWrittenInfo(device, settingsWrittenOk);

		return error;
	}

	/**
	 * Schedule a read command to a remote device. This implies more than one sub-tasks
	 * 
	 * @param device The remote cloud device.
	 * @param setting The setting to read.
	 * @param monitor Monitor to be used by this operation.
	 */
	public static String scheduleReadSetting(CloudDevice device, AbstractXBeeSetting setting,
			IOperationProgressListener monitor) {
		ArrayList<AbstractXBeeSetting> settingsList = new ArrayList<AbstractXBeeSetting>();
		settingsList.add(setting);
		return scheduleConfigureSettings(device, settingsList, monitor, false);
	}

	/**
	 * Schedule a read command to a remote device. This implies more than one sub-tasks
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 */
	public static String scheduleReadSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor) {
		return scheduleConfigureSettings(device, settings, monitor, false);
	}

	/**
	 * Schedule a write command to a remote device. This implies more than one sub-tasks
	 * 
	 * @param device The remote cloud device.
	 * @param setting The setting to write.
	 * @param monitor Monitor to be used by this operation.
	 */
	public static String scheduleWriteSetting(CloudDevice device, AbstractXBeeSetting setting,
			IOperationProgressListener monitor) {
		ArrayList<AbstractXBeeSetting> settingsList = new ArrayList<AbstractXBeeSetting>();
		settingsList.add(setting);
		return scheduleConfigureSettings(device, settingsList, monitor, true);
	}

	/**
	 * Schedule a write command to a remote device. This implies more than one sub-tasks
	 * 
	 * @param device The remote cloud device.
	 * @param settings The ArrayList of settings to update.
	 * @param monitor Monitor to be used by this operation.
	 */
	public static String scheduleWriteSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor) {
		return scheduleConfigureSettings(device, settings, monitor, true);
	}

	/**
	 * Download descriptors information from a remote device.
	 * 
	 * @param device The remote cloud device to download descriptors from.
	 * @param descFile The file destination where to store the descriptors in XML format.
	 * @throws CloudException if there is any error downloading the descriptors.
	 */
	public static void downloadDescriptors(CloudDevice device, File descFile)
			throws CloudException {
		// Both versions must be present before any descriptor request is made.
		if (StringUtils.isBlank(device.getFirmwareVersion()) || StringUtils.isBlank(device.getHardwareVersionString())) {
			throw new CloudException("Firmware and hardware versions cannot be empty, hw: " + device.getHardwareVersionString() + ", fw: " + device.getFirmwareVersion());
		}
		
		// Get all needed descriptors.
		String stateDesc = requestDescriptor(device, "query_state");
		// Both descriptors are fetched before anything is written to the file. A DocumentException
		// is logged and thrown as a CloudException.
		String settingsDesc = requestDescriptor(device, "query_setting");

		try {
			// Write the local descriptor using the values from the descriptor just downloaded.
			CloudDescriptorWriter.writeDescriptor(device, stateDesc, settingsDesc, descFile);
		} catch (DocumentException e) {
			AppLogger.logError(e.getMessage(), e, CloudConfiguration.class);
			throw new CloudException(e);
		}
	}

	/**
	 * Request descriptor information to a remote device and return the descriptor in XML
	 * 
	 * @param device The remote cloud device.
	 * @param descName The name of the descriptor.
	 * @return A String containing the descriptor in XML format.
	 * @throws CloudException if there is any error downloading the descriptor.
	 */
	private synchronized static String requestDescriptor(CloudDevice device, String descName) throws CloudException {
		SciClient sciClient = device.getAccount().getClient().getSciClient();
		RciRequest rciRequest = RciRequest.queryDescriptor(descName);
		RciReply response = null;

		try {
			// Descriptors are served only from the cloud cache; the device itself is not queried.
			response = sciClient
					.prepareRciRequest(rciRequest)
					.cacheSetting(JobOptions.CacheSetting.USE_CACHE_ONLY)
					.execute(device.getDeviceID());
		} catch (DeliveryFailureException | DeviceErrorException | BadStatusException e) {
			if (CloudUtils.isRequestThrottled(e))
				return requestDescriptor(device, descName);
			throw new CloudException(e);
		}

		if (response.isError())
			throw new CloudException(CloudUtils.extractXmlError(response.getErrorString()));

		return response.getXML();
	}

	/**
	 * Force device to use SM over UDP instead of TCP.
	 *  
	 * @param device The remote cloud device.
	 * @param enable {@code true} to enable {@code false} to disable.
	 * @throws CloudException if there is any error setting the SM state
	 */
	public static void enableSmUdp(CloudDevice device, boolean enable) throws CloudException {
		
		// Request service API info.
		DeviceCloudClient iDigiClient = device.getAccount().getClient();
		SimpleHttpResponse smUdpResponse;
		try {
			// For example, with enable true the body is {"capabilities":{"sm_udp_enabled":true}}.
			// Any status other than 200 raises an error carrying the response body.
			smUdpResponse = iDigiClient.getHttpClient().put(new URI(
					String.format(URI_SM_UDP, iDigiClient.getHost(), device.getDeviceID().toString())),
					String.format(CONTENT_SM_UDP, enable));
			if (smUdpResponse.getStatusCode() != 200)
				throw new CloudException(smUdpResponse.getContentAsString());
		} catch (URISyntaxException e) {
			throw new CloudException(e);
		}
	}

	/**
	 * Flags are set from the AT commands that were written, not from whether their values changed.
	 * Branches are exclusive: a port configuration command sets only portConfigChanged. After a
	 * write, fwChanged is always false.
	 */
	private static void synchronizeWrittenInfo(CloudDevice device, ArrayList<AbstractXBeeSetting> settings) {
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		typeChanged = false;
		
		for (AbstractXBeeSetting s: settings) {
			if (s.getATCommand() == null)
				continue;
			if (XBeeConfiguration.PORT_CONFIG_COMMANDS.contains(s.getATCommand().toUpperCase())) {
				portConfigChanged = true;
			} else if (s.getATCommand().toUpperCase().equals("AP")) {
				modeChanged = true;
			} else if (s.getATCommand().toUpperCase().equals("NI")) {
				nameChanged = true;
			} else if (s.getATCommand().toUpperCase().equals("EE")) {
				encryptionChanged = true;
			} else if (s.getATCommand().toUpperCase().equals("CE") || s.getATCommand().toUpperCase().equals("SS")
					|| s.getATCommand().toUpperCase().equals("SM")) {
				typeChanged = true;
			}
		}
	}
	
	/**
	 * A setting without an AT command is skipped, since every flag depends on it. Unlike the write
	 * path, port configuration is checked separately from the other commands. This method does not
	 * clear typeChanged, so a value left by an earlier run can remain.
	 */
	private static void synchronizeReadInfo(CloudDevice device, ArrayList<AbstractXBeeSetting> settings) {
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		
		for (AbstractXBeeSetting s: settings) {
			if (s.getATCommand() == null || s.getATCommand().isEmpty())
				continue;
			
			String at = s.getATCommand().toUpperCase();
			if (XBeeConfiguration.PORT_CONFIG_COMMANDS.contains(at))
				portConfigChanged = true;
			
			// Name and firmware are compared with the device's cached values. Only the firmware
			// version is copied back into the device here.
			if (at.equals("NI") && !device.getName().equals(s.getCurrentValue()))
				nameChanged = true;
			else if (at.equals("VR") && !device.getFirmwareVersion().equals(s.getCurrentValue())) {
				device.setFirmwareVersion(s.getCurrentValue());
				fwChanged = true;
			} else if (at.equals("CE") || at.equals("SS") || at.equals("SM"))
				typeChanged = true;
		}
	}

	public static boolean portConfigChanged() {
		return portConfigChanged;
	}

	public static boolean modeChanged() {
		return modeChanged;
	}

	public static boolean nameChanged() {
		return nameChanged;
	}
	
	public static boolean deviceTypeChanged() {
		return typeChanged;
	}

	public static boolean fwVersionChanged() {
		return fwChanged;
	}

	public static boolean encryptionChanged () {
		return encryptionChanged;
	}

	public static boolean resetDevice() {
		return resetDevice;
	}

	/**
	 * Begins a new monitor subtask with the provided name only. This method does
	 * nothing if the provided monitor is {@code null}.
	 * 
	 * @param monitor Monitor to begin the new sub task.
	 * @param taskName The name of the new sub task.
	 */
	private static void beginMonitorSubTask(IOperationProgressListener monitor, String taskName) {
		// Every monitor helper below accepts a null monitor. A null monitor is never treated as
		// cancelled.
		if (monitor != null)
			monitor.subTask(taskName);
	}

	private static void monitorWorked(IOperationProgressListener monitor, int amount) {
		if (monitor != null)
			monitor.worked(amount);
	}

	private static boolean isMonitorCancelled(IOperationProgressListener monitor) {
		if (monitor != null)
			return monitor.isCanceled();
		else
			return false;
	}

	private static void setMonitorDone(IOperationProgressListener monitor) {
		if (monitor != null)
			monitor.done();
	}

	/**
	 * Any failure is logged and its message is returned. Null means the automation was created and
	 * started.
	 */
	private static String scheduleConfigureSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener monitor, boolean writeProcess) {
		String automationName;
		// For example, a read for a device gives "com.pelviza.xbee.cloud-read_settings-" followed by
		// its short ID.
		if (writeProcess) 
			automationName = String.format(AUTOMATION_WRITE_NAME, device.getDeviceID().toShortString());
		else
			automationName = String.format(AUTOMATION_READ_NAME, device.getDeviceID().toShortString());
		try {
			beginMonitorSubTask(monitor, XBeeCloudAddon.getBundle().getString(writeProcess ? 
					"subtask.prepare_schedule_write" : "subtask.prepare_schedule_read"));

			List<RciRequest> requests = new ArrayList<RciRequest>();

			AutomationResource existingAutomation = CloudUtils.getAutomationByName(device, automationName);
			// This is one automation per device and direction. Any earlier run with the same name
			// is deleted first. If it was still active, its pending RCI payloads are kept so the
			// replacement run loses none of them.
			if (existingAutomation != null) {
				// If exists an active automation with that name, get all RCI requests
				// previously to add them to the new run to avoid losing anything (both processes).
				if (CloudUtils.isAutomationActive(device, automationName)) {
					CloudUtils.deleteAutomationRun(device, existingAutomation.getId());
					// Only "rci" steps are carried into the new run; their payload XML is
					// rebuilt into requests ahead of the new ones.
					for (StepResource step: existingAutomation.getSteps())
						if (step.getType().equals("rci"))
							requests.add(RciRequest.rciRequest((String) step.getParameters().get("payload")));
				} else 
					CloudUtils.deleteAutomationRun(device, existingAutomation.getId());
			}
			// Add settings requests at the end.
			requests.addAll(writeProcess ? 
					CloudUtils.setSettings(settings, false) : CloudUtils.readSettings(settings, false, false));

			beginMonitorSubTask(monitor, XBeeCloudAddon.getBundle().getString(writeProcess ? 
					"subtask.schedule_write" : "subtask.schedule_read"));

			List<StepResource> devRequests = new ArrayList<StepResource>();

			// First request always must be a connect.
			StepResource smConnR = new StepResource();
			// The connect step must be first and the disconnect step last. Every RCI step sits
			// between them in list order: earlier pending requests first, then the new settings.
			smConnR.setType("sm_request_connect");
			devRequests.add(smConnR);
			// Prepare request list.
			for(RciRequest rciRequest : requests) {
				StepResource step = new StepResource();
				step.setType("rci");
				// RCI steps are allowed while the device is offline, so the run can wait for the
				// device to connect.
				step.setAllow_offline(true);
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("payload", rciRequest.asXML());
				step.setParameters(parameters);
				devRequests.add(step);
			}
			// Last request always must be an explicit disconnect.
			StepResource step = new StepResource();
			step.setType("disconnect");
			devRequests.add(step);
			// Create the automation on cloud service and run it.
			CloudUtils.createAndRunAutomation(device, automationName, devRequests);

			setMonitorDone(monitor);
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, CloudConfiguration.class);
			return e.getMessage();
		}
		return null;
	}
}
