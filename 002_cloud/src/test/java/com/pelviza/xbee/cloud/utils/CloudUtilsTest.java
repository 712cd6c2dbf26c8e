/*
 * Tests CloudUtils against the simulated cloud and two simulated XBee3 devices that @BeforeAll
 * connects once for the whole class. The start settings put OTHER in the group Lab/Bench. XBEE
 * gets a file system service backed by the in-memory store. The tests share the account and both
 * devices, so changes persist between tests: the console check leaves XBEE in API mode with a boot
 * file, and the rename leaves OTHER named "bench".
 */
package com.pelviza.xbee.cloud.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.client.resource.Geoposition;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.MessagingServicesTest.MemoryFiles;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityBuilder;
import com.pelviza.edpsim.facility.messaging.PermissionAwareFileSystemServiceBuilder;
import com.pelviza.xbee.cloud.CloudJobTest;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** K13 and K14: the console compatibility check, registration, groups, location, name and reboot. */
class CloudUtilsTest extends CloudJobTest {

	/**
	 * The two device IDs differ only in their last digit; XBEE carries the file system service and
	 * OTHER carries the preset group.
	 */
	static final String XBEE = "000000FF-FF081301", OTHER = "000000FF-FF081302";
	/**
	 * The store is static so that the setup and the tests see the same uploaded files.
	 */
	static final MemoryFiles files = new MemoryFiles();

	@BeforeAll
	static void devices() throws Exception {
		// The "groups=ID:path" setting assigns OTHER to Lab/Bench before any device connects.
		start("groups=" + OTHER + ":Lab/Bench");
		// The builder's 0xC0 facility is cast to a messaging facility so that the file system
		// service can be added, and uploads land in files.files.
		EdpDeviceBuilder builder = xbee3();
		((MessagingFacilityBuilder) builder.getFacilityBuilder(0xC0))
				.addServiceBuilder(PermissionAwareFileSystemServiceBuilder.defaultBuilder().fileSystemServiceHandler(files));
		connect(builder, XBEE);
		connect(xbee3(), OTHER);
	}

	/**
	 * Maps short keys to their bundle texts under "console.checking_device.", so "is_api" becomes
	 * that key's string, and progress lists can be compared as text.
	 */
	static List<String> texts(String... keys) {
		return Stream.of(keys).map(key -> XBeeCloudAddon.getBundle().getString("console.checking_device." + key)).collect(Collectors.toList());
	}

	@Test
	void consoleCheckSetsApiModeUploadsTheBootFileAndWaitsForTheRebootedDevice() throws Exception {
		List<String> tasks = new ArrayList<>();
		CloudUtils.checkConsoleCompatibility(discover(XBEE), progress(tasks));
		assertEquals(texts("is_api", "set_api", "check", "upload", "reboot_repl", "reboot", "wait"), tasks);
		// After the check, AP reads "1".
		assertEquals("1", CloudConfiguration.readSettingParameter(discover(XBEE), "AP", "serial", false));
		// The uploaded /flash/boot.py must contain the console start call.
		assertTrue(new String(files.files.get("/flash/boot.py").getData()).contains("cloud.Console()"));
		tasks.clear();
		// A second check on the same device reports only the "is_api" and "check" tasks: no
		// setting, upload or reboot.
		CloudUtils.checkConsoleCompatibility(discover(XBEE), progress(tasks));
		assertEquals(texts("is_api", "check"), tasks);
		// This device is built directly instead of discovered, and the check rejects it with the
		// fw_not_supported message.
		CloudDevice noCli = new CloudDevice(account, XBEE, "XBee3 Cellular LTE-M/NB-IoT Global", 0, true);
		assertEquals(XBeeCloudAddon.getBundle().getString("console.error.fw_not_supported"),
				assertThrows(Exception.class, () -> CloudUtils.checkConsoleCompatibility(noCli, progress(tasks))).getMessage());
	}

	@Test
	void groupsLocationNameAndReboot() throws Exception {
		// The parent "Lab" is listed as well, though only "Lab/Bench" was configured.
		assertEquals(List.of("Lab", "Lab/Bench"), CloudUtils.listGroups(account));
		CloudDevice device = discover(OTHER);
		assertEquals("Lab/Bench", device.getGroup());
		CloudUtils.setDeviceLocation(device, 40.5, -3.25);
		// Latitude 40.5 and longitude -3.25 come back as "40.5,-3.25".
		assertEquals("40.5,-3.25", CloudUtils.getDeviceLocation(device).toString());
		// The cast picks the Geoposition overload; null clears the location, which then reads as
		// null.
		CloudUtils.setDeviceLocation(device, (Geoposition) null);
		assertNull(CloudUtils.getDeviceLocation(device));
		CloudUtils.changeDeviceName(device, "bench");
		// The device is discovered again so that the name is read from the cloud, not from the
		// local object.
		assertEquals("bench", discover(OTHER).getName());
		CloudDevice unknown = new CloudDevice(account, "000000FF-FF0813FF", "XBee3 Cellular LTE-M/NB-IoT Global", 0, true);
		// The error message shows the ID in its full form, with "00000000-00000000-" in front.
		assertEquals("Device not found: 00000000-00000000-000000FF-FF0813FF",
				assertThrows(CloudException.class, () -> CloudUtils.changeDeviceName(unknown, "x")).getMessage());
		CloudUtils.rebootDevice(device);
		// The test first waits for the disconnect, then for the reconnect; testing for connected
		// first would pass before the reboot took effect.
		assertTrue(TestCloud.await(() -> !cloud.device(OTHER).connected, 5000));
		assertTrue(TestCloud.await(() -> cloud.device(OTHER).connected, 10000));
	}

	@Test
	void registrationFailuresGiveTheirOwnMessage() throws Exception {
		CloudUtils.registerDevice("000000FF-FF081399", "", account);
		assertTrue(CloudUtils.isDeviceRegistered("000000FF-FF081399", account));
		// A second registration of the same ID fails with already_registered, formatted with that
		// ID.
		assertEquals(MessageFormat.format(XBeeCloudAddon.getBundle().getString("registration.error.already_registered"), "000000FF-FF081399"),
				assertThrows(CloudException.class, () -> CloudUtils.registerDevice("000000FF-FF081399", "", account)).getMessage());
		// An ID that is not in device ID form is rejected with its own message.
		assertEquals("Not a device ID: IMEI-1", assertThrows(CloudException.class,
				() -> CloudUtils.registerDevice("IMEI-1", "", account)).getMessage());
	}
}
