package com.pelviza.xbee.cloud.utils;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.firmware.FirmwareClient;
import com.pelviza.client.monitor.Monitor;
import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.client.monitor.PushMessageListener;
import com.pelviza.client.resource.AutomationResource;
import com.pelviza.client.resource.DeviceCoreResource;
import com.pelviza.client.resource.DevicesResource;
import com.pelviza.client.resource.FirmwareResource;
import com.pelviza.client.resource.Geoposition;
import com.pelviza.client.resource.GroupsResource;
import com.pelviza.client.resource.MonitorResource;
import com.pelviza.client.resource.Page;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.client.resource.RunNowResource;
import com.pelviza.client.resource.RunStateResource;
import com.pelviza.client.resource.StepResource;
import com.pelviza.client.resource.TargetsResource;
import com.pelviza.client.sci.DataServiceResponse;
import com.pelviza.client.sci.GetFileResponse;
import com.pelviza.client.sci.ListFilesResponse;
import com.pelviza.client.sci.RciReply;
import com.pelviza.client.sci.RciRequest;
import com.pelviza.client.sci.RebootRequest;
import com.pelviza.client.sci.RebootResponse;
import com.pelviza.client.sci.UploadFileResponse;
import com.pelviza.client.ws.AutomationsWsClient;
import com.pelviza.client.ws.DevicesWsClient;
import com.pelviza.client.ws.FirmwareWsBuilder;
import com.pelviza.client.ws.GroupsWsClient;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud Utils.
 */
public class CloudUtils {

	public static final String ITEM_RCI_REQUEST = "rci_request";
	public static final String ITEM_QUERY_STATE = "query_state";
	public static final String ITEM_QUERY_SETTING = "query_setting";
	public static final String ITEM_SET_SETTING = "set_setting";
	public static final String ATTRIBUTE_VERSION = "version";
	public static final String VALUE_VERSION = "1.1";

	public static final String STATUS_SUCCESSFUL = "successful"; //$NON-NLS-1$
	public static final String STATUS_FAILED = "failed"; //$NON-NLS-1$
	public static final String STATUS_CANCELED = "canceled"; //$NON-NLS-1$

	/**
	 * isAutomationActive encodes the spaces and $$EQ$$ placeholders before the string is parsed as
	 * a URI.
	 */
	public static final String URI_AUTOMATION_RUNS = "https://%s/ws/v1/automations/runs/inventory?query=targets.devices contains '%s' and status$$EQ$$'active' and name$$EQ$$'%s'";

	// Regular expressions.
	private static final String REGEX_CALCULATOR_BITFIELD = " ?(Bitfield)|(bitfield)"; //$NON-NLS-1$
	private static final String REGEX_NUMBER_ASCII = "^.* ?(\\(ASCII\\))|(\\(ascii\\))"; //$NON-NLS-1$
	/**
	 * The negative lookahead stops the match before the last character, so an all-zero value keeps
	 * one zero.
	 */
	private static final String REGEX_LEADING_ZEROS = "^0+(?!$)"; //$NON-NLS-1$

	/**
	 * Controlling constants.
	 */
	public static final String ROOT = "/flash"; //$NON-NLS-1$
	private static final String BOOT_PY = ROOT + "/boot.py"; //$NON-NLS-1$
	private static final String BOOT_MPY = ROOT + "/boot.mpy"; //$NON-NLS-1$

	// Boot.py file must have the required imports to enable the console.
	// The keywords below are checked on ::isValidBootPy().
	private static final String[] BOOT_CONTENTS = {"os", "dupterm", "digi", "cloud", "Console"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	/**
	 * Must contain every BOOT_CONTENTS keyword, or hasBootPy would reject this file on the next
	 * check and upload it again.
	 */
	private static final String BOOT_FILE_FULL = "from digi import cloud\nimport os\nos.dupterm(cloud.Console(), 0)"; //$NON-NLS-1$

	// Setting names.
	private static final String SETTING_AP = "AP"; //$NON-NLS-1$
	private static final String SETTING_AP_1 = "1"; //$NON-NLS-1$
	private static final String SETTING_AP_2 = "2"; //$NON-NLS-1$
	private static final String SETTING_GROUP_AP = "serial"; //$NON-NLS-1$

	// Regex patterns.
	public static final String PATTERN_ERROR = ".*<error(?: id=\\\".*\\\")?>(?:<desc>)?(.*?)(?:<\\/desc>)?(?:<hint>(.*?)<\\/hint>)?<\\/error>.*"; //$NON-NLS-1$
	/**
	 * The greedy group runs to the last </AP> in the reply.
	 */
	private static final String PATTERN_AP_MODE = ".*<" + SETTING_AP + ">(.*)</" + SETTING_AP + ">.*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static final int DEVICE_CONNECTION_TIMEOUT = 300000; // 5 minutes

	// Automations.
	public final static String WS_VERSION = "1"; //$NON-NLS-1$
	public final static String AUTOMATION_TYPE_SMUDP = "sm_request_connect"; //$NON-NLS-1$
	public final static String AUTOMATION_TYPE_FW_UPDATE = "firmware_update"; //$NON-NLS-1$
	public final static String AUTOMATION_TYPE_RCI = "rci"; //$NON-NLS-1$
	public final static String AUTOMATION_TYPE_DISCONNECT = "disconnect"; //$NON-NLS-1$
	public final static String AUTOMATION_PARAM_PAYLOAD = "payload"; //$NON-NLS-1$

	// Digi Cellular devices.
	public static final String DEV_ID_XBEE_FORMAT = "00010000-00000000-0%s-%s"; //$NON-NLS-1$
	/**
	 * Used by getDeviceId with the first 6 characters of the id and the rest.
	 */
	public static final String DEV_ID_NO_XBEE_FORMAT = "00000000-00000000-%sFF-FF%s"; //$NON-NLS-1$

	// mPy methods.
	public static final String MPY_REQUEST_TARGET = "mPyControl"; //$NON-NLS-1$
	public static final String MPY_REQUEST_REBOOT = "reboot"; //$NON-NLS-1$

	// Firmware version cache, keyed by vendor ID and device type.
	private static Map<String, List<String>> firmwareVersions = new HashMap<>();

	/**
	 * Creates a {@code RciRequest} with the given XML content.
	 * @param wrapInRoot Wrap content in root.
	 * @param elements Elements to add.
	 * @return {@code RciRequest}. 
	 */
	private static List<RciRequest> createRciRequest(boolean wrapInRoot, Element... elements) {
		List<RciRequest> requests = new ArrayList<>();
		// Wrapped gives one request whose rci_request root (version 1.1) holds every non-null
		// element, so all-null input still yields one request with an empty root. Unwrapped gives
		// one request per non-null element, possibly none.
		if (wrapInRoot) {
			Element root = new Element(ITEM_RCI_REQUEST);
			root.addAttribute(new Attribute(ATTRIBUTE_VERSION, VALUE_VERSION));
			for (Element element : elements) {
				if (element != null)
					root.appendChild(element);
			}
			requests.add(RciRequest.rciRequest(root.toXML()));
		} else {
			for (Element element : elements) {
				if (element != null)
					requests.add(RciRequest.rciRequest(element.toXML()));
			}
		}
		return requests;
	}

	/**
	 * Builds an RCI request XML term to read the values of the list of settings
	 *  contained in this XBee Device but considering only the given groups.
	 *
	 * @param settings All settings.
	 * @param includeNames To include the setting names in the request. With this flag enabled, a separated request for each group is generated.
	 * @param wrapInRoot Wrap requests in root.
	 *
	 * @return The RCI content of the request for the given settings.
	 */
	public static List<RciRequest> readSettings(List<AbstractXBeeSetting> settings, boolean includeNames, boolean wrapInRoot) {

		List<String> groupsState = new ArrayList<>();
		List<String> groupsSetting = new ArrayList<>();
		List<AbstractXBeeSetting> settingsState = new ArrayList<>();
		List<AbstractXBeeSetting> settingsSetting = new ArrayList<>();
		boolean allSettingsState = false;
		boolean allSettingsSetting = false;

		// Filter Settings and create groups for AT commands and states.
		for (AbstractXBeeSetting setting: settings) {
			if ((setting.getATCommand() == null || setting.getATCommand().isEmpty()) &&
					(setting.getCloudElementName() == null || setting.getCloudElementName().isEmpty()) &&
					(setting.getCloudElementGroup() == null || setting.getCloudElementGroup().isEmpty())) {
				continue;
			}

			if (setting.isState()) {
				if (allSettingsState) continue;
				// A state setting with a null group switches to querying every state group. From
				// then on, other state settings are skipped. generateQueryElement returns the bare
				// query_state element, so the null entry added to groupsState is never used as an
				// element name.
				if (setting.getCloudElementGroup() == null)
					allSettingsState = true;
				if (!groupsState.contains(setting.getCloudElementGroup()))
					groupsState.add(setting.getCloudElementGroup());
				if (!settingsState.contains(setting))
					settingsState.add(setting);
			} else {
				if (allSettingsSetting) continue;
				// Same rule for non-state settings: a null group switches to querying all of them.
				if (setting.getCloudElementGroup() == null)
					allSettingsSetting = true;
				if (!groupsSetting.contains(setting.getCloudElementGroup()))
					groupsSetting.add(setting.getCloudElementGroup());
				if (!settingsSetting.contains(setting))
					settingsSetting.add(setting);
			}

			// Once both kinds are in query-all mode, no later setting can change the result.
			if (allSettingsState && allSettingsSetting)
				break;
		}

		// Generate state element.
		Element queryState = generateQueryElement(groupsState, settingsState, true, allSettingsState, includeNames);
		// Generate settings element.
		Element querySettings = generateQueryElement(groupsSetting, settingsSetting, false, allSettingsSetting, includeNames);

		// queryState holds the query_state element and querySettings the query_setting element,
		// because only the first call passes isState true. Passing them in this order puts the
		// state query first. Either may be null when nothing of its kind was picked, and
		// createRciRequest drops nulls.
		return createRciRequest(wrapInRoot, queryState, querySettings); // State element goes first.
	}

	/**
	 * Builds an RCI request XML term to set the values of the list of settings
	 * contained in this XBee Device but considering only the given groups.
	 * 
	 * @param settings All settings.
	 * @param wrapInRoot Wrap requests in root.
	 * 
	 * @return The RCI content of the request for the given settings.
	 * 
	 */
	public static List<RciRequest> setSettings(List<AbstractXBeeSetting> settings, boolean wrapInRoot) {
		
		Element root = new Element(ITEM_SET_SETTING);
		for (AbstractXBeeSetting setting: settings) {
			// Ensure not null.
			if (setting.getCurrentValue() == null || setting.getCurrentValue().isEmpty()) {
				// Empty values are skipped, so this request never sends an empty value.
				continue;
			}

			String currentValue = processSettingToWrite(setting);

			Element elem = new Element(setting.getCloudElementName());
			elem.appendChild(currentValue);

			// Settings of one group share a single group element, created on first use. Groups
			// appear in the order first seen.
			Element elemGroup = getElement(root, setting.getCloudElementGroup());
			if (elemGroup == null) {
				elemGroup = new Element(setting.getCloudElementGroup());
				root.appendChild(elemGroup);
			}

			elemGroup.appendChild(elem);
		}
		
		return createRciRequest(wrapInRoot, root);
	}

	/**
	 * Processes a setting after get it from the device.
	 *
	 * @param setting Setting.
	 */
	public static void processReadSetting(AbstractXBeeSetting setting) {
		// Ensure not null.
		if ((setting.getATCommand() == null	|| setting.getATCommand().isEmpty())
				&& (setting.getCloudElementName() == null || setting.getCloudElementName().isEmpty()) && (setting.getCloudElementGroup() == null || setting.getCloudElementGroup().isEmpty())) {
			return;
		}

		String currentValue = setting.getCurrentValue();

		// Special case for ASCII values but not for Calculator bitfield/ASCII.
		XBeeSettingNumber numberSetting = null;
		boolean isASCII = (setting instanceof XBeeSettingNoControl && (((XBeeSettingNoControl)setting).getFormat() == Format.ASCII || ((XBeeSettingNoControl)setting).getFormat() == Format.IPV4 || ((XBeeSettingNoControl)setting).getFormat() == Format.IPV6 || ((XBeeSettingNoControl)setting).getFormat() == Format.PHONE)); 
		boolean isString = setting instanceof XBeeSettingText;
		if (setting instanceof XBeeSettingNumber) {
			numberSetting = (XBeeSettingNumber)setting;
			String units = numberSetting.getUnits();
			// A number setting without units is left untouched, not even stripped of zeros.
			if (units == null || units.length() == 0) return;

			Pattern patternBitfields = Pattern.compile(REGEX_CALCULATOR_BITFIELD);
			// Under matches() the alternation splits at the top level, so after trimming the units
			// must be exactly "Bitfield" or "bitfield".
			Matcher matcherBitfield = patternBitfields.matcher(units.trim());
			Pattern patternASCII = Pattern.compile(REGEX_NUMBER_ASCII);
			// Likewise, this matches units ending in "(ASCII)" or exactly "(ascii)".
			Matcher matcherASCII = patternASCII.matcher(units.trim());

			if (!matcherBitfield.matches() && !matcherASCII.matches()) {
				// Number values arrive as decimal text and are kept as hex text. Integer.parseInt
				// throws NumberFormatException on anything else, including an empty value.
				// Bitfield and ASCII units keep the value as received.
				currentValue = HexUtils.integerToHexString(Integer.parseInt(currentValue), 1);
			}
		}
		// Remove leading zeros.
		if (!isString && !isASCII)
			currentValue = replaceLeadingZeros(currentValue);
		// Stripping leaves "0" for an all-zero value, so only an empty value gets here. It is
		// dropped for every type except text settings, which keep the empty value.
		if (currentValue != null && currentValue.isEmpty() && !isString) {
			return;
		}

		setting.setXBeeValue(currentValue);
		setting.setCurrentValue(currentValue);
	}

	/**
	 * Process a setting before write it to the device.
	 *
	 * @param setting Setting.
	 * 
	 * @return Processed value.
	 */
	public static String processSettingToWrite(AbstractXBeeSetting setting) {
		String currentValue = setting.getCurrentValue();

		// Remove zeros before saving to Cloud.
		if (setting instanceof XBeeSettingNumber)
			currentValue = replaceLeadingZeros(currentValue);

		// Set value in decimal, except for Calculator bitfield/ASCII units.
		XBeeSettingNumber numberSetting = null;
		if (setting instanceof XBeeSettingNumber) {
			numberSetting = (XBeeSettingNumber)setting;
			String units = numberSetting.getUnits();
			// A number setting without units is written without conversion, as it was read.
			if (units == null || units.length() == 0) return currentValue;

			Pattern patternBitfields = Pattern.compile(REGEX_CALCULATOR_BITFIELD);
			Matcher matcherBitfield = patternBitfields.matcher(units.trim());
			Pattern patternASCII = Pattern.compile(REGEX_NUMBER_ASCII);
			Matcher matcherASCII = patternASCII.matcher(units.trim());

			if (!matcherBitfield.matches() && !matcherASCII.matches()) {
				// Zeros were stripped above, so "00FF" reaches this line as "FF" and is then
				// written as its decimal value.
				currentValue = String.valueOf(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(currentValue)));
			}
		}
		return currentValue;
	}

	/**
	 * Removes leading zeros from the given value.
	 *
	 * @param value The value to process.
	 *
	 * @return The value without leading zeros.
	 */
	public static String replaceLeadingZeros(String value) {
		// The lookahead keeps one zero: "000A" gives "A", "0000" gives "0", and "" stays "". A
		// null value throws NullPointerException.
		return value.replaceFirst(REGEX_LEADING_ZEROS, "");
	}

	/**
	 * Retrieves the child element with the given name from the given parent 
	 * element.
	 * 
	 * @param parent The parent element.
	 * @param name The name of the child element to retrieve.
	 * 
	 * @return The child element with the given name from the given parent
	 *         element.
	 * 
	 */
	public static Element getElement(Element parent, String name) {
		// XOM returns null when no child has that name, and setSettings relies on this to create
		// the group element.
		return parent.getFirstChildElement(name);
	}

	/**
	 * Generates an Element object of the query instruction based on the given settings.
	 *
	 * @param groups All groups.
	 * @param settings The settings for which to generate query requests.
	 * @param isState To query status or settings.
	 * @param allSettings To generate a request without specific query items.
	 * @param includeNames To include the setting names in the request. With this flag enabled, a separated request for each group is generated.
	 *
	 * @return The generated Element.
	 */
	private static Element generateQueryElement(List<String> groups, List<AbstractXBeeSetting> settings, boolean isState, boolean allSettings, boolean includeNames) {
		Element querySettings = null;
		Element elem = null;

		// Yields null when nothing of this kind was picked and query-all is off.
		if (allSettings || (!settings.isEmpty() && !groups.isEmpty())) {
			querySettings = new Element(isState ? CloudUtils.ITEM_QUERY_STATE : CloudUtils.ITEM_QUERY_SETTING);

			// Without names, two or more groups collapse into one bare query element that names no
			// group at all. A single group still gets its own empty child, so the request names
			// only that group.
			if (allSettings || (!includeNames && groups.size() > 1))
				return querySettings;

			for (String group: groups) {
				elem = getElement(querySettings, group);
				if (elem == null) {
					elem = new Element(group);
				}
				if (includeNames) {
					for (AbstractXBeeSetting setting: settings) {
						if (setting.getCloudElementGroup().equals(group))
							elem.appendChild(new Element(setting.getCloudElementName()));
					}
				}
				querySettings.appendChild(elem);
			}
		}

		return querySettings;
	}

	/**
	 * Returns the automation with the given name.
	 *
	 * @param device The remote device.
	 * @param name The name of the automation to retrieve.
	 *
	 * @return The automation with the given name or {@code null} if it does not exist.
	 */
	public static AutomationResource getAutomationByName(CloudDevice device, String name) {
		AutomationsWsClient automationsWsClient = device.getClient().getAutomationsClient(WS_VERSION);
		Page<AutomationResource> automations = automationsWsClient.getAutomations(String.format("name='%s'", name));

		// When several automations share the name, only the first of the first page is returned.
		if (!automations.getItems().isEmpty())
			return automations.getItems().get(0);

		return null;
	}
	
	/**
	 * Indicates whether the given automation is active.
	 * 
	 * @param device The remote device.
	 * @param automationName The name of the automation.
	 * 
	 * @return {@code true} if the automation is active, {@code false} otherwise.
	 */
	public static boolean isAutomationActive(CloudDevice device, String automationName) {
		DeviceCloudClient devClient = device.getClient();
		try {
			// The template holds spaces, which URI rejects, and $$EQ$$ placeholders. Spaces become
			// %20 and each placeholder an encoded '=', so the comparisons stay inside the value of
			// the query parameter.
			URI uri = new URI(String.format(URI_AUTOMATION_RUNS,
					devClient.getHost(), device.getDeviceID().toString(), automationName)
					.replace(" ", "%20").replace("$$EQ$$", "%3D"));
			String json = IOUtils.toString(devClient.getHttpClient().get(uri).getContent(), Charset.forName("UTF-8"));
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, true);
			Page<RunStateResource> runs = mapper.readValue(json, new TypeReference<Page<RunStateResource>>() {});
			if (runs != null && runs.getCount() > 0)
				return true;
		} catch (Exception e) {
			// Any failure, including a bad URI or unreadable JSON, is logged and reported as not
			// active.
			AppLogger.logError(e.getMessage(), e, CloudUtils.class);
		}
		return false;
	}

	/**
	 * Deletes an automation, and with it its runs, via web services.
	 *
	 * @param device The remote device.
	 * @param runId The ID of the automation.
	 */
	public static void deleteAutomationRun(CloudDevice device, Long runId) {
		AutomationsWsClient automationsWsClient = device.getClient().getAutomationsClient(WS_VERSION);
		automationsWsClient.delete(runId);
	}

	/**
	 * Creates and runs an automation.
	 *
	 * @param device The remote device.
	 * @param name Automation name.
	 * @param steps Automation steps.
	 */
	public static void createAndRunAutomation(CloudDevice device, String name, List<StepResource> steps) {
		AutomationsWsClient automationsWsClient = device.getClient().getAutomationsClient(WS_VERSION);

		// Create & Run automation via API.
		AutomationResource automation = new AutomationResource(name, null, steps);
		// runNow names the automation only by its name, so creating it comes first.
		automationsWsClient.create(automation);
		RunNowResource runNow = new RunNowResource();
		runNow.setAutomationName(name);
		runNow.setTargets(TargetsResource.ofDevices(device.getDeviceID().toString()));
		automationsWsClient.runNow(runNow);
	}

	/**
	 * Returns a list of {@code Element} with the inner elements 
	 * that match the criteria in the given XML content.
	 * 
	 * @param document The XML document to parse.
	 * @param xPath The XPath to find a concrete xml value.
	 * 
	 * @return List of inner elements matching criteria in the XML.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static List<org.dom4j.Element> getInnerElementsByName(Document document, String xPath) {
		// dom4j 2 types the result as nodes; the XPaths given here select elements only.
		return (List<org.dom4j.Element>) (List<?>) DocumentHelper.createXPath(xPath).selectNodes(document);
	}

	/**
	 * Converts the given XBee IP address in dotted notation.
	 * 
	 * @param address The XBee IP address in hexadecimal notation.
	 * 
	 * @return The XBee IP address in dotted notation.
	 * @throws IllegalArgumentException if the given address is not a
	 *         valid hexadecimal value.
	 */
	public static String xbeeToDotted(String address) {
		byte[] addressArray = new byte[4];
		for (int i = 1; i <= 4; i++) {
			int start = address.length() - i;
			int end = start + 1;
			if (i == 4 && address.length() > 4)
				start = 0;
			if (start < 0)
				addressArray[4 - i] = (byte) 0;
			else {
				try {
					addressArray[4 - i] = (byte) (Integer.valueOf(
							address.substring(start, end), 16) & 0xFF);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(
							"Not a valid hexadecimal value: " + address.substring(start, end)); //$NON-NLS-1$
				}
			}
		}
		return String.format("%d.%d.%d.%d", //$NON-NLS-1$
				addressArray[0] & 0xFF,
				addressArray[1] & 0xFF,
				addressArray[2] & 0xFF,
				addressArray[3] & 0xFF);
	}

	/**
	 * Converts the given dotted IP address to XBee notation.
	 * 
	 * @param ipAddress The IP address in dotted notation.
	 * 
	 * @return The IP address in XBee notation.
	 */
	public static String dottedToXBee(String ipAddress) {
		String[] parts = ipAddress.split("\\."); //$NON-NLS-1$
		StringBuilder xBeeAddress = new StringBuilder();
		for (String part: parts) {
			String hexPart = HexUtils.integerToHexString(Integer.parseInt(part), 1);
			while (hexPart.startsWith("0") && hexPart.length() > 1)
				hexPart = hexPart.substring(1);
			xBeeAddress.append(hexPart);
		}
		return xBeeAddress.toString();
	}

	/**
	 * Checks compatibility validation and performs corresponding tasks on the given remote XBee.
	 *
	 * @param device The remote XBee device.
	 * @param listener The operation progress monitor to send progress information.
	 * @throws Exception if any error occurs.
	 */
	public static void checkConsoleCompatibility(CloudDevice device, IOperationProgressListener listener) throws Exception {
		if (!device.isCliAvailable())
			throw new Exception(XBeeCloudAddon.getBundle().getString("console.error.fw_not_supported")); //$NON-NLS-1$

		checkConsoleCompatibilitySteps(device, listener);
	}

	/**
	 * Performs steps necessary to validate the compatibility of the device with the console.
	 * 
	 * @param device The remote XBee device.
	 * @param listener The operation progress monitor to send progress information.
	 * @throws Exception if any error occurs.
	 */
	private static void checkConsoleCompatibilitySteps(CloudDevice device, IOperationProgressListener listener) throws Exception {
		// Step 1: check if supports API.
		listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.is_api"), -1); //$NON-NLS-1$
		
		// Order matters: API mode is set before boot.py is checked. A hard reboot happens only
		// when the REPL reboot reports failure, and only that path waits for reconnection.
		if (!isInAPIMode(device)) {
			// Step 2: try to set device as API.
			listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.set_api"), -1); //$NON-NLS-1$
			setAPIMode(device);
		}

		// Step 3: check for a valid boot.py file.
		listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.check"), -1); //$NON-NLS-1$
		if (!hasBootPy(device)) {
			// Step 4: upload boot.py file.
			listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.upload"), -1);
			// The bytes come from the platform default charset.
			uploadFile(device, BOOT_PY, BOOT_FILE_FULL.getBytes());
			// Step 5: reboot REPL to apply changes immediately.
			listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.reboot_repl"), -1);
			if (!rebootRepl(device)) {
				// Perform a hard reboot.
				listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.reboot"), -1); //$NON-NLS-1$
				rebootDevice(device);

				// Step 6: wait until remote device is connected.
				listener.beginTask(XBeeCloudAddon.getBundle().getString("console.checking_device.wait"), -1); //$NON-NLS-1$
				listener.subTask(XBeeCloudAddon.getBundle().getString("console.checking_device.wait_sub"));
				waitForConnection(device);
			}
			listener.subTask(null);
		}
	}

	/**
	 * Determines if the device file system has a valid {@code boot.py} file.
	 *
	 * @param device The device.
	 *
	 * @return {@code true} if the device has a valid {@code boot.py} file, {@code false} otherwise.
	 *
	 * @throws Exception if any error occurs.
	 */
	private static boolean hasBootPy(CloudDevice device) throws Exception {
		List<ListFilesResponse.FileEntry> files = listFiles(device, ROOT);
		if (files != null) {
			for (ListFilesResponse.FileEntry file : files) {
                // Only the first boot.py or boot.mpy entry found is judged, ignoring case. If it
                // lacks a keyword, the method returns false and a new boot.py is uploaded,
                // whatever the other file holds.
                if (file.getPath().equalsIgnoreCase(BOOT_PY) || file.getPath().equalsIgnoreCase(BOOT_MPY))
                    return isValidBootPy(getFile(device, file.getPath()));
			}
		}
		return false;
	}

	/**
	 * Retrieves the list of file entries contained in the given folder.
	 *
	 * @param device The device.
	 * @param dirPath The absolute path of the folder to list.
	 *
	 * @return The list of file entries contained in the given folder.
	 *
	 * @throws Exception if any error occurs.
	 */
	private static List<ListFilesResponse.FileEntry> listFiles(CloudDevice device, String dirPath) throws Exception {
		ListFilesResponse response = device.getAccount().getClient().getSciClient()
				.prepareListFilesRequest(dirPath)
				.execute(device.getDeviceID());
		return response != null ? response.getFileEntries() : Collections.emptyList();
	}

	/**
	 * Retrieves the data of the given file.
	 *
	 * @param device The device.
	 * @param filePath The absolute path of the file.
	 *
	 * @return The file data of the given file path.
	 *
	 * @throws Exception if any error occurs.
	 */
	private static byte[] getFile(CloudDevice device, String filePath) throws Exception {
		GetFileResponse response = device.getAccount().getClient().getSciClient()
				.prepareGetFileRequest(filePath).execute(device.getDeviceID());
		return response != null ? response.getData() : new byte[0];
	}

	/**
	 * Determines if the given {@code boot.py} file data contains the required information (content bytes)
	 * to enable the console.
	 *
	 * @param fileData The file data to check.
	 *
	 * @return {@code true} if the file data contains all the required keywords, {@code false} otherwise.
	 */
	private static boolean isValidBootPy(byte[] fileData) {
		// If null, return false.
		if (fileData == null)
			return false;
		// These are plain substring checks using the platform charset. "os" also matches inside
		// other words, so a file can pass without an os import.
		String content = new String(fileData);
		for (String keyword : BOOT_CONTENTS) {
			if (!content.contains(keyword))
				return false;
		}
		return true;
    }

	/**
	 * Indicates whether the device is in API mode.
	 *
	 * @param device The remote device.
	 *
	 * @return {@code true} if the device is API, {@code false} otherwise.
	 *
	 * @throws Exception if any error occurs.
	 */
	private static boolean isInAPIMode(CloudDevice device) throws Exception {
		RciReply rciReply = device.getAccount().getClient().getSciClient()
				.prepareRciRequest(RciRequest.querySetting(SETTING_GROUP_AP))
				.execute(device.getDeviceID());
		if (!rciReply.isError()) {
			// Check if it is a device configured as AP.
			Pattern pattern = Pattern.compile(PATTERN_AP_MODE);
			// An RCI error, or a reply the pattern does not fully cover, reads as not in API mode
			// and leads to setAPIMode.
			Matcher matcher = pattern.matcher(rciReply.getXML());
			if (matcher.matches()) {
				String ap = matcher.group(1);
				// AP values 1 and 2 both count as API mode; setAPIMode writes 1.
				return ap.equals(SETTING_AP_1) || ap.equals(SETTING_AP_2);
			}
		}
		return false;
	}

	/**
	 * Sets the device as API.
	 *
	 * @param device The remote XBee device.
	 *
	 * @throws Exception if any error occurs.
	 */
	private static void setAPIMode(CloudDevice device) throws Exception {
		setSetting(device, SETTING_GROUP_AP, SETTING_AP, SETTING_AP_1);
	}

	/**
	 * Performs a hard reboot on the remote device..
	 *
	 * @param device The remote XBee device.
	 *
	 * @throws Exception if any error occurs.
	 */
	public static void rebootDevice(CloudDevice device) throws Exception {
		RebootResponse rebootResponse = device.getAccount().getClient().getSciClient()
				.prepareDeviceReboot(RebootRequest.createRebootRequest())
				.execute(device.getDeviceID());
		Pattern pattern = Pattern.compile(PATTERN_ERROR);
		Matcher matcher = pattern.matcher(rebootResponse.getXML());
		// A reboot failure is seen only as an error element in the reply XML. Its description
		// becomes the exception message.
		if (matcher.matches())
			throw new Exception(matcher.group(1));
	}

	/**
	 * Waits until the remote device is connected.
	 *
	 * @param device The remote XBee device.
	 *
	 * @throws Exception if any error occurs.
	 */
	public static void waitForConnection(CloudDevice device) throws Exception {
		Object connectionLock = new Object();
		AtomicBoolean connected = new AtomicBoolean(false);
		MonitorClient monitorClient = device.getAccount().getClient().getMonitorClient();
		Monitor monitor = createTcpMonitor(monitorClient, "[operation=U]DeviceCore"); //$NON-NLS-1$
		// The listener is registered before connect(), so a message arriving just after connecting
		// is handled. It reacts only to this device's update with connection status 1.
		monitor.registerListener(new PushMessageListener<DeviceCoreResource>() {
			@Override
			public void messageReceived(PushMessage<DeviceCoreResource> pushMessage) {
				DeviceCoreResource deviceCoreResource = pushMessage.getResource();
				if (deviceCoreResource.getDevConnectwareId().equalsIgnoreCase(device.getDeviceID().toString())
						&& deviceCoreResource.getDpConnectionStatus().shortValue() == 1) {
					// The flag is set before notifying, so the waiting thread sees it whatever
					// woke it.
					connected.set(true);
					synchronized (connectionLock) {
						connectionLock.notifyAll();
					}
				}
			}
		}, DeviceCoreResource.class);
		try {
			monitor.connect();
			synchronized (connectionLock) {
				try {
					// A single wait with no loop, skipped when the device connected already. A
					// timeout or an interrupt also ends it, so the flag, not the wakeup, decides
					// success.
					if (!connected.get())
						connectionLock.wait(CloudUtils.DEVICE_CONNECTION_TIMEOUT);
				} catch (InterruptedException e) {
					// Ignore.
				}
			}
		} catch (IOException e) {
			// A connect failure is only logged and then surfaces as the not-connected exception
			// below.
			AppLogger.logError(e.getMessage(), e, CloudUtils.class);
		} finally {
			// The monitor is removed on every path, including a failed connect, because the number
			// of TCP monitors is limited (see createTcpMonitor).
			monitorClient.deleteMonitor(monitor);
		}
		if (!connected.get())
			throw new Exception(XBeeCloudAddon.getBundle().getString("console.error.device_not_connected")); //$NON-NLS-1$
	}

	/**
	 * Sets the value of the given setting for the given group.
	 *
	 * @param device The remote XBee device.
	 * @param group The name of the group of the setting.
	 * @param name The name of the setting.
	 * @param value The value of the setting.
	 *
	 * @throws Exception if any error occurs.
	 */
	private static void setSetting(CloudDevice device, String group, String name, String value) throws Exception {
		RciReply rciReply = device.getAccount().getClient().getSciClient()
				.prepareRciRequest(RciRequest.setSetting(group, name, value))
				.execute(device.getDeviceID());
		if (rciReply.isError())
			throw new Exception(extractXmlError(rciReply.getErrorString()));
	}

	/**
	 * Uploads the given file data to the given file path in the file system of the device.
	 *
	 * @param device The device.
	 * @param filePath The absolute path of the file to upload.
	 * @param fileData The binary data to upload to the file system of the device.
	 *
	 * @throws Exception if any error occurs.
	 */
	public static void uploadFile(CloudDevice device, String filePath, byte[] fileData) throws Exception {
		UploadFileResponse response = device.getAccount().getClient().getSciClient().prepareUploadFileRequest(filePath,
				fileData).execute(device.getDeviceID());
		if (response.isError())
			throw new Exception(extractXmlError(response.getError()));
	}

	public static String getErrorMessageFromException(BadStatusException exception) {
		// It parses a BadStatusException.
		try {
			// A non-JSON body, or one without error_message, falls back to the exception's own
			// message.
			String entityAsString = exception.getEntityAsString();
			// If it is a text, it should throw an exception.
			JSONObject jsonObj = new JSONObject(entityAsString);
			// We need it to parse the response to JSON, so if it does not have
			//  error_message, then return current message.
			return jsonObj.getString("error_message"); //$NON-NLS-1$
		} catch (IOException | JSONException e) {
			return exception.getMessage();
		}
	}

	/**
	 * Attempts to create a TCP monitor on the server.
	 * <p>When the limit of TCP monitors has been reached and one tries
	 * to create another one, an Exception is thrown. This method
	 * verifies if the 'limit of monitors reached' exception is thrown and
	 * attempts to solve it by removing all INACTIVE TCP monitors from server
	 * and then tries to create a monitor again with the given configuration.</p>
	 *
	 * @param monClient The monitor client.
	 * @param condition The conditions string.
	 *
	 * @return The created monitor.
	 */
	public static Monitor createTcpMonitor(MonitorClient monClient, String condition) {
		Monitor monitor = null;
		try {
			monitor = monClient.createTcpMonitor(condition);
		} catch (BadStatusException ex) {
			// The limit error is recognized by both words in its message. There is one cleanup and
			// one retry, and a second failure propagates.
			if (ex.getMessage().contains("limit") && ex.getMessage().contains("monitors")) { //$NON-NLS-1$ //$NON-NLS-2$
				removeInactiveMonitors(monClient);
				monitor = monClient.createTcpMonitor(condition);
			} else
				throw ex;
		}
		return monitor;
	}

	/**
	 * Removes all INACTIVE TCP monitors from the server.
	 * <p>If removing the monitors fails, it fails silently.</p>
	 *
	 * @param monClient The monitor client.
	 */
	private static void removeInactiveMonitors(MonitorClient monClient) {
		// Every inactive TCP monitor the condition returns is deleted, not only ones created here.
		List<MonitorResource> existingMonitors = monClient
				.getMonitorsByCondition("monStatus='INACTIVE' and monTransportType='tcp'"); //$NON-NLS-1$
		if (existingMonitors == null || existingMonitors.isEmpty())
			return;
		List<Long> monitorIds = existingMonitors.stream()
				.map(MonitorResource::getID).collect(Collectors.toList());
		try {
			// A failed delete is ignored; the retried create then throws on its own.
			monClient.deleteMonitors(monitorIds);
		} catch (BadStatusException ex) {
			// Ignore.
		}
	}

	/**
	 * Processes the error string obtained from web services.
	 *
	 * @param error The error string to process.
	 *
	 * @return The error message with the hint if exists.
	 */
	public static String extractXmlError(String error) {
		Pattern pattern = Pattern.compile(PATTERN_ERROR);
		Matcher matcher = pattern.matcher(error);
		// For example, <error id="1"><desc>Bad</desc><hint>Try</hint></error> gives "Bad (Try)".
		// Text that does not match comes back unchanged.
		if (matcher.matches()) {
			String errorMsg = matcher.group(1);
			if (matcher.group(2) != null)
				errorMsg += " (" + matcher.group(2) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			return errorMsg;
		} else
			return error;
	}

	/**
	 * Returns the geolocation of the given remote device.
	 * 
	 * @param device The cloud device.
	 * 
	 * @return The device geoposition.
	 * 
	 * @see Geoposition
	 */
	public static Geoposition getDeviceLocation(CloudDevice device) {
		DevicesWsClient devicesWsClient = device.getClient().getDevicesClient(WS_VERSION);
		return devicesWsClient.getDevice(device.getDeviceID().toString()).getGeoposition();
	}

	/**
	 * Sets the geolocation for the given remote device using the given coordinates.
	 * 
	 * @param device The cloud device.
	 * @param latitude The latitude coordinate.
	 * @param longitude The longitude coordinate.
	 * 
	 * @throws CloudException If there is any error setting the location.
	 */
	public static void setDeviceLocation(CloudDevice device, double latitude, double longitude) throws CloudException {
		Geoposition position = getGeopositionFromCoordinates(latitude, longitude);
		setDeviceLocation(device, position);
	}

	/**
	 * Sets the geolocation for the given remote device using the given 
	 * geoposition.
	 * 
	 * @param device The cloud device.
	 * @param geoposition The geoposition to set.
	 * 
	 * @throws CloudException If there is any error setting the location.
	 * 
	 * @see Geoposition
	 */
	public static void setDeviceLocation(CloudDevice device, Geoposition geoposition) throws CloudException {
		DevicesWsClient devicesWsClient = device.getClient().getDevicesClient(WS_VERSION);
		DevicesResource devicesResource = new DevicesResource();
		devicesResource.setGeoposition(geoposition);
		try {
			if (geoposition != null)
				devicesWsClient.update(device.getDeviceID().toString(), devicesResource);
			else // A null geoposition is sent as an empty coordinates list.
				devicesWsClient.update(device.getDeviceID().toString(), "{\"geoposition\":{\"coordinates\":[]}}"); //$NON-NLS-1$
		} catch (Exception e) {
			// Web service errors carry their message in a JSON body; other exceptions are wrapped
			// as they are.
			if (e instanceof BadStatusException)
				throw new CloudException(getErrorMessageFromException((BadStatusException)e));
			throw new CloudException(e);
		}
	}

	/**
	 * Obtains the geoposition object from the given latitude and longitude 
	 * coordinates.
	 * 
	 * @param latitude The latitude coordinate.
	 * @param longitude The longitude coordinate.
	 * 
	 * @return The geoposition object. It is {@code null} if either 
	 *         coordinate is {@code null}.
	 * 
	 * @see Geoposition
	 */
	public static Geoposition getGeopositionFromCoordinates(Double latitude, Double longitude) {
		// The double overload boxes its arguments, so null comes only from direct callers.
		if (latitude == null || longitude == null)
			return null;
		// Uses the Double.toString form, so 40.5 and -3.25 give "40.5,-3.25".
		return new Geoposition(String.format("%s,%s", latitude, longitude)); //$NON-NLS-1$
	}

	/**
	 * Renames the given device with the given name.
	 * 
	 * @param device The device to rename.
	 * @param name The new name for the device.
	 * 
	 * @throws CloudException If there is any error renaming the device.
	 */
	public static void changeDeviceName(CloudDevice device, String name) throws CloudException {
		DevicesWsClient devicesWsClient = device.getClient().getDevicesClient(WS_VERSION);
		DevicesResource devicesResource = new DevicesResource();
		devicesResource.setName(name);
		try {
			devicesWsClient.update(device.getDeviceID().toString(), devicesResource);
		} catch (Exception e) {
			if (e instanceof BadStatusException)
				throw new CloudException(getErrorMessageFromException((BadStatusException)e));
			throw new CloudException(e);
		}
	}

	/**
	 * Returns the device ID corresponding to the given XBee/no XBee ID.
	 * 
	 * @param id The id to convert.
	 * @param isXBee {@code true} if the id belongs to an XBee, {@code false} otherwise.
	 * 
	 * @return The device ID corresponding to the XBee/no XBee ID.
	 */
	public static String getDeviceId(String id, boolean isXBee) {
		// XBee id "123456789ABCDEF" gives "00010000-00000000-01234567-89ABCDEF". Non-XBee id
		// "123456789ABC" gives "00000000-00000000-123456FF-FF789ABC". Ids shorter than 7 (XBee) or
		// 6 characters throw StringIndexOutOfBoundsException.
		return isXBee ? String.format(DEV_ID_XBEE_FORMAT, id.substring(0, 7), id.substring(7)) :
			String.format(DEV_ID_NO_XBEE_FORMAT, id.substring(0, 6), id.substring(6));
	}

	public static boolean isDeviceRegistered(String deviceId, CloudAccount account) {
		try {
			DevicesWsClient devicesWsClient = account.getClient().getDevicesClient(WS_VERSION);
			final DevicesResource existingDevice = devicesWsClient.getDevice(deviceId);
			return existingDevice != null;
		} catch (Exception e) {
			// Any failure, a network or auth error included, reads as not registered.
			return false;
		}
	}

	/**
	 * Registers the given device with the given cloud account.
	 * 
	 * @param deviceId The device id.
	 * @param installCode The device install code.
	 * @param account The cloud account to register the device.
	 * 
	 * @throws CloudException If there is any error registering the device (for
	 *         example, the device is already registered).
	 */
	public static void registerDevice(String deviceId, String installCode, CloudAccount account) throws CloudException {
		try {
			DevicesResource devicesResource = new DevicesResource();
			devicesResource.setId(deviceId);
			devicesResource.setInstall_code(installCode);
			DevicesWsClient devicesWsClient = account.getClient().getDevicesClient(WS_VERSION);
			Page<DevicesResource> createdDevice = devicesWsClient.create(devicesResource);
			// A result without an item id means registration failed. The item's own error_message
			// wins over the generic text.
			if (createdDevice == null || createdDevice.getItems().isEmpty() ||
					createdDevice.getItems().get(0).getId() == null) {
				// Default error message for when the device is already registered on the account.
				String errorMessage = MessageFormat.format(XBeeCloudAddon.getBundle().getString("registration.error.already_registered"), deviceId); //$NON-NLS-1$
				if (createdDevice != null && !createdDevice.getItems().isEmpty() && createdDevice.getItems().get(0).getError_message() != null)
					// Handle possible error messages obtained from the registration attempt.
					errorMessage = createdDevice.getItems().get(0).getError_message();

				throw new CloudException(errorMessage);
			}
		} catch (Exception e) {
			if (e instanceof CloudException)
				throw (CloudException) e;
			if (e instanceof BadStatusException)
				throw new CloudException(getErrorMessageFromException((BadStatusException)e));
			throw new CloudException(e);
		}
	}

	/**
	 * Lists the firmware versions available on the Firmware Catalog for the given device.
	 * 
	 * @param device The cloud device.
	 * 
	 * @return The list of firmware versions available for the current device.
	 * 
	 * @throws CloudException If there is any error obtaining the firmware versions.
	 */
	public static List<String> listFirmwareVersions(CloudDevice device) throws CloudException {
		String key = String.format("%s-%s", device.getVendorId(), device.getType()); //$NON-NLS-1$
		// The cache key is "vendor-type". An empty list is cached too and counts as a hit. Nothing
		// in this class removes entries, so a list stays for the life of the class.
		if (firmwareVersions.get(key) != null)
			return firmwareVersions.get(key);

		FirmwareClient firmwareClient = device.getAccount().getClient().getFirmwareClient();
		try {
			// Only non-deprecated, production firmware with an xml artifact is listed.
			Page<FirmwareResource> fwVersions = firmwareClient.getFirmwareList(new FirmwareWsBuilder(device.getVendorId(), device.getType())
					.includeDeprecated(false)
					.includeNonProduction(false)
					.artifactId("xml")); //$NON-NLS-1$
			// A null item list caches nothing and returns an empty list, so the next call asks the
			// catalog again.
			if (fwVersions.getItems() != null) {
				firmwareVersions.put(key, fwVersions.getItems().stream().map(i -> {
					// Firmware versions for Cellular devices need a special conversion.
					if (device.getVendorId() == CloudPlatform.XBEE_CELLULAR.getVendorId())
						return CloudUtils.dottedToXBee(i.getFirmware_version());
					else
						return i.getFirmware_version();
				}).collect(Collectors.toList()));
				return firmwareVersions.get(key);
			}
		} catch (Exception e) {
			if (e instanceof BadStatusException)
				throw new CloudException(getErrorMessageFromException((BadStatusException)e));
			throw new CloudException(e);
		}
		return Collections.emptyList();
	}

	/**
	 * Determines whether the given remote requests have been throttled.
	 *
	 * @param e The exception returned by the remote request.
	 *
	 * @return {@code true} if the given exception demonstrates that the request has been throttled.
	 * {@code false} otherwise.
	 */
	public static boolean isRequestThrottled(Exception e) {
		// A 429 blocks the calling thread for 5 s before returning true, so the caller can retry
		// at once.
		if (e instanceof BadStatusException && ((BadStatusException) e).getStatusCode() == 429) {
			try {
				// Wait for 5 seconds, then continue.
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				// do nothing
			}
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the given remote requests have resulted unauthorized.
	 *
	 * @param e The exception returned by the remote request.
	 *
	 * @return {@code true} if the given exception demonstrates that the request was unauthorized.
	 * {@code false} otherwise.
	 */
	public static boolean isRequestUnauthorized(Exception e) {
		return e instanceof BadStatusException && ((BadStatusException) e).getStatusCode() == 401;
	}

	/**
	 * Reboots the mPy REPL running on the device through an SCI request.
	 *
	 * @param device the device.
	 *
	 * @return {@code true} if reboot was successful, {@code false} otherwise.
	 *
	 * @throws Exception If there is any error rebooting the REPL.
	 */
	private static boolean rebootRepl(CloudDevice device) throws Exception {
		DataServiceResponse rebootResponse = device.getClient()
				.getSciClient()
				.prepareDataServiceRequest()
				.addTarget(MPY_REQUEST_TARGET, MPY_REQUEST_REBOOT)
				.execute(device.getDeviceID());
		// An error string or a non-zero status from the first target counts as failure, which
		// sends the caller to a hard reboot.
		if (rebootResponse.getErrorString() != null || rebootResponse.getFirst().getStatus() != 0)
			return false;
		return true;
	}

	/**
	 * Lists the paths of the groups within the account, e.g. "/Billing/Team 1".
	 *
	 * @param account The remote account.
	 *
	 * @return the list of group paths.
	 */
	public static List<String> listGroups(CloudAccount account) {
		List<String> paths = new ArrayList<>();

		GroupsWsClient groupsWsClient = account.getClient().getGroupsClient(WS_VERSION);
		String cursor = null;
		// Pages are fetched until the returned cursor is null.
		do {
			Page<GroupsResource> groups = groupsWsClient.getInventory(cursor, null, null, null);
			groups.getItems().forEach(g -> paths.add(g.getPath()));
			cursor = groups.getCursor();
		} while (cursor != null);		
		// List.remove(Object) removes only the first empty path.
		paths.remove(""); //$NON-NLS-1$

		return paths;
	}

	/**
	 * Normalizes a URL obtained from the app input. Throws
	 * {@code IllegalArgumentException} for null/blank or invalid URLs.
	 * Handles URLs without an explicit scheme by applying the given format.
	 *
	 * @param url The URL to normalize.
	 * @param testUrl The format used to build the URL when it has no scheme.
	 * 
	 * @return The normalized URL string.
	 */
	public static String normalizeUrl(String url, String testUrl) {
		// Null and blank input both throw before any parsing.
		String cleanUrl = url == null ? "" : url.trim(); //$NON-NLS-1$
		if (cleanUrl.isEmpty()) {
			throw new IllegalArgumentException("URL is blank"); //$NON-NLS-1$
		}

		try {
			URI uri = new URI(cleanUrl);
			if (uri.getScheme() == null) {
				uri = new URI(String.format(testUrl, cleanUrl));
			}
			// https applies only when testUrl itself gives no scheme.
			String scheme = uri.getScheme() != null ? uri.getScheme() : "https"; //$NON-NLS-1$
			String host = uri.getHost();
			if (host == null) {
				throw new IllegalArgumentException("Invalid URL or host: " + url); //$NON-NLS-1$
			}
			int port = uri.getPort();
			String path = (uri.getPath() == null || "/".equals(uri.getPath())) ? "" : uri.getPath(); //$NON-NLS-1$ //$NON-NLS-2$
			String query = uri.getQuery() == null ? "" : "?" + uri.getQuery(); //$NON-NLS-1$ //$NON-NLS-2$
			String fragment = uri.getFragment() == null ? "" : "#" + uri.getFragment(); //$NON-NLS-1$ //$NON-NLS-2$

			// Scheme and host are lowercased; path, query and fragment are kept as given. User
			// info is dropped, and a port of -1 means none was given.
			String normalized = scheme.toLowerCase() + "://" + host.toLowerCase() + (port != -1 ? ":" + port : "") + path + query + fragment; //$NON-NLS-1$ //$NON-NLS-2$
			// Without query or fragment, remove trailing slash if present.
			if (query.isEmpty() && fragment.isEmpty() && normalized.endsWith("/")) {
				// Applies only with no query or fragment, since then a trailing slash can only
				// come from the path.
				normalized = normalized.substring(0, normalized.length() - 1);
			}
			return normalized;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid URL or host: " + url, e); //$NON-NLS-1$
		}
	}

}
