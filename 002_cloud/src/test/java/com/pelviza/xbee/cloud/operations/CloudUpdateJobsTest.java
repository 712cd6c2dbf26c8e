/*
 * Tests the add-on's scheduled settings writes, firmware updates and profile update against a
 * TestCloud whose firmware folder holds two image files. Simulated devices are created per test,
 * and all of them are shut down together at the end. Each test uses its own device id, so their
 * server records do not collide. Scheduled jobs are created either after or before the device
 * connects, to cover both an immediate run and a run that waits. Outcomes are read from the
 * server's side: SCI queries to the device, inventory GETs and firmwareTargets on the device
 * record. TestCloud.await polls for the asynchronous results.
 */
package com.pelviza.xbee.cloud.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.DeviceRepresentation;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.edpsim.facility.rci.RciFacilityBuilder;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingText;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * K8 scheduled settings, K11 firmware versions and updates, K12 profile update: the add-on's jobs
 * against the stand-in server, with simulated XBee3 cellular devices.
 */
class CloudUpdateJobsTest {

	private static final String FIRMWARE = "FE000006_XBee3_Cellular_LTE-M_NB-IoT_Global_";
	@TempDir
	static Path folder;
	static TestCloud cloud;
	static CloudAccount account;
	static final List<EdpDevice> devices = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Only the file names matter here; they carry the versions the server offers.
		Files.write(folder.resolve(FIRMWARE + "17.4.1.8.bin"), new byte[5000]);
		Files.write(folder.resolve(FIRMWARE + "17.4.2.0.bin"), new byte[5000]);
		Properties settings = new Properties();
		settings.setProperty("firmware.folder", folder.toString());
		cloud = new TestCloud(settings);
		account = new CloudAccount("https://localhost:" + cloud.httpsPort, "admin", "admin");
	}

	@AfterAll
	static void stop() {
		devices.forEach(EdpDevice::shutdown);
		cloud.stop();
	}

	/** A simulated XBee3 cellular device, not connected yet. */
	private static EdpDevice simulate(String id) {
		// The RCI facility answers the settings queries that deviceHasAp sends, and the short
		// reconnect interval lets the device return quickly.
		EdpDevice device = EdpDeviceBuilder.defaultBuilder().deviceRepresentation(DeviceRepresentation.XBee3_Cellular_LTEM_NBIOT_17_4_1_7)
				.addFacilityBuilder(RciFacilityBuilder.defaultBuilder()).reconnectInterval(1).build(DeviceID.from(id));
		// Kept here so that stop can shut it down.
		devices.add(device);
		return device;
	}

	private static void connect(EdpDevice device) throws Exception {
		String id = device.getDeviceID().toString();
		device.connect("localhost", cloud.edpPort);
		// Waits up to 10000 ms until the server both knows the device and marks it connected.
		assertTrue(TestCloud.await(() -> cloud.device(id) != null && cloud.device(id).connected, 10000));
	}

	/** The device as the host knows it from discovery. */
	private static CloudDevice cloudDevice(String id) {
		// Builds the model directly without discovery, so a device can be targeted before it has
		// ever connected.
		return new CloudDevice(account, id, "XBee3 Cellular LTE-M/NB-IoT Global", CloudPlatform.XBEE_CELLULAR.getVendorId(), true);
	}

	private static XBeeSettingText ap(String value) {
		XBeeSettingText setting = new XBeeSettingText("AP", "serial", "AP", false);
		setting.setCurrentValue(value);
		return setting;
	}

	/** Whether the device itself has this AP value. */
	private static boolean deviceHasAp(String id, String value) {
		try {
			// Queries the serial group over RCI and looks for the exact element, e.g.
			// "<AP>1</AP>". Checked exceptions are rethrown unchecked so the method fits in an
			// await lambda.
			return cloud.sci(id, "<rci_request version=\"1.1\"><query_setting><serial/></query_setting></rci_request>").contains("<AP>" + value + "</AP>");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String inventory(String path, String query) throws Exception {
		// The query is URL-encoded as UTF-8 because it contains quotes and spaces.
		return cloud.http("GET", path + "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8), null);
	}

	/** Records the listener's events, one text each. */
	private static ICloudFirmwareUpdateListener recorder(List<String> events) {
		return new ICloudFirmwareUpdateListener() {
			public void startUpdate() { events.add("startUpdate"); }
			public void finishUpdate() { events.add("finishUpdate"); }
			public void error(String title, String message) { events.add("error " + message); }
			public void info(String title, String message) { events.add("info " + message); }
			// Every confirmation is accepted; log lines are not recorded.
			public boolean question(String title, String message) { return true; }
			public void newProgress(int p) { events.add("progress " + p); }
			public void logLine(String line) { }
			public void startTask(String description) { events.add("startTask"); }
			public void finishTask() { events.add("finishTask"); }
		};
	}

	@Test
	void scheduledWriteReachesTheDeviceAndASecondOfTheSameNameReplacesTheFirst() throws Exception {
		// The automation name is the job prefix followed by the last part of the device id.
		String id = "00000000-00000000-000000FF-FF00C801", name = "com.pelviza.xbee.cloud-write_settings-000000FF-FF00C801";
		connect(simulate(id));
		CloudDevice device = cloudDevice(id);
		assertNull(CloudConfiguration.scheduleWriteSetting(device, ap("1"), null));
		// The device is connected, so the automation runs and goes inactive, and then the device
		// holds AP 1.
		assertTrue(TestCloud.await(() -> !CloudUtils.isAutomationActive(device, name), 10000));
		assertTrue(TestCloud.await(() -> deviceHasAp(id, "1"), 10000));

		assertNull(CloudConfiguration.scheduleWriteSetting(device, ap("2"), null));
		assertTrue(TestCloud.await(() -> deviceHasAp(id, "2"), 10000));
		String automations = inventory("/ws/v1/automations/inventory", "name='" + name + "'");
		// The second schedule replaces the first: one automation of that name, with no AP 1 write
		// left in it.
		assertTrue(automations.contains("\"count\":1") && !automations.contains("<AP>1</AP>"), automations);
	}

	@Test
	void aScheduleWhileTheFirstRunStillWaitsForTheDeviceKeepsTheFirstWrites() throws Exception {
		String id = "00000000-00000000-000000FF-FF00C802", name = "com.pelviza.xbee.cloud-write_settings-000000FF-FF00C802";
		EdpDevice simulated = simulate(id);
		CloudDevice device = cloudDevice(id);
		// The device has not connected, so the automation is still waiting. The second schedule
		// appends to it, and the first write is kept.
		assertNull(CloudConfiguration.scheduleWriteSetting(device, ap("2"), null));
		assertTrue(CloudUtils.isAutomationActive(device, name));
		assertNull(CloudConfiguration.scheduleWriteSetting(device, ap("1"), null));
		String automations = inventory("/ws/v1/automations/inventory", "name='" + name + "'");
		// Both writes are present in order, AP 2 before AP 1.
		assertTrue(automations.matches(".*<AP>2</AP>.*<AP>1</AP>.*"), automations);

		connect(simulated);
		assertTrue(TestCloud.await(() -> !CloudUtils.isAutomationActive(device, name), 10000));
		// After the device connects, both writes run and the later one, AP 1, remains.
		assertTrue(TestCloud.await(() -> deviceHasAp(id, "1"), 10000));
	}

	@Test
	void versionsAreListedAndAnUpdateEndsWithTheNewVersionAfterTheReconnect() throws Exception {
		String id = "00000000-00000000-000000FF-FF00C803";
		connect(simulate(id));
		CloudDevice device = cloudDevice(id);
		// The two folder images map to 11418 and 11420, as the targets checked at the end of this
		// test and of aScheduledUpdateIsScheduledUntilTheDeviceHasTheNewVersion show.
		assertEquals(List.of("11418", "11420"), CloudUtils.listFirmwareVersions(device));
		List<String> events = new ArrayList<>();
		assertTrue(new CloudFirmwareUpdater(device, new XBeeFirmware("11418", "xb3-11418.gbl"), recorder(events)).updateFirmware(), events.toString());
		// A successful update ends with progress 100, finishTask and finishUpdate.
		assertEquals(List.of("progress 100", "finishTask", "finishUpdate"), events.subList(events.size() - 3, events.size()));
		// 11418 reaches the device as target 17.4.1.8.
		assertEquals("17.4.1.8", cloud.device(id).firmwareTargets.get(0));
	}

	@Test
	void anUpdateToAVersionTheFolderLacksFailsWithTheServersMessage() throws Exception {
		String id = "00000000-00000000-000000FF-FF00C804";
		connect(simulate(id));
		List<String> events = new ArrayList<>();
		assertFalse(new CloudFirmwareUpdater(cloudDevice(id), new XBeeFirmware("11499", "xb3-11499.gbl"), recorder(events)).updateFirmware());
		assertEquals("error No firmware 17.4.9.9 for the device; versions for the device: [17.4.1.8, 17.4.2.0]", events.get(events.size() - 1));
		CloudDevice forbidden = new CloudDevice(new CloudAccount("https://localhost:" + cloud.httpsPort, "guest", "guest"), id,
				"XBee3 Cellular LTE-M/NB-IoT Global", CloudPlatform.XBEE_CELLULAR.getVendorId(), true);
		// With the guest account, the update fails with the server's no-rights text.
		assertFalse(new CloudFirmwareUpdater(forbidden, new XBeeFirmware("11418", "xb3-11418.gbl"), recorder(events)).updateFirmware());
		assertTrue(events.get(events.size() - 1).endsWith("User guest has no rights to this service"), events.toString());
	}

	@Test
	void aScheduledUpdateIsScheduledUntilTheDeviceHasTheNewVersion() throws Exception {
		String id = "00000000-00000000-000000FF-FF00C805";
		EdpDevice simulated = simulate(id);
		CloudFirmwareUpdater updater = new CloudFirmwareUpdater(cloudDevice(id), new XBeeFirmware("11420", "xb3-11420.gbl"), recorder(new ArrayList<>()));
		// The update is scheduled before the device connects and stays scheduled until the device
		// reports 17.4.2.0.
		assertTrue(updater.scheduleFirmwareUpdate());
		assertTrue(updater.isAlreadyScheduled());
		connect(simulated);
		assertTrue(TestCloud.await(() -> !updater.isAlreadyScheduled(), 15000));
		assertEquals("17.4.2.0", cloud.device(id).firmwareTargets.get(0));
	}

	@Test
	void aProfileAppliedTwiceDisablesTheFirstConfigAndScansAgainstTheSecond() throws Exception {
		String id = "00000000-00000000-000000FF-FF00C806";
		connect(simulate(id));
		// The profile's bytes are arbitrary; only the file name appears in the config.
		Path profile = Files.write(folder.resolve("ap.xpro"), new byte[] {1, 2, 3});
		List<String> events = new ArrayList<>();
		// The profile is applied twice through fresh updaters on the same device.
		assertTrue(new CloudProfileUpdater(cloudDevice(id), profile.toFile(), recorder(events)).applyProfile(), events.toString());
		assertTrue(new CloudProfileUpdater(cloudDevice(id), profile.toFile(), recorder(events)).applyProfile(), events.toString());
		String configs = cloud.http("GET", "/ws/v1/configs/inventory", null);
		// The first config ends up disabled and the second enabled. Both record the device as
		// scanned, in that order in the inventory.
		assertTrue(configs.matches(".*\"enabled\":false.*\"xbee_profile\":\"xbee_profiles/ap.xpro\".*\"scanned_devices\":\\[\"" + id
				+ "\"\\].*\"enabled\":true.*\"scanned_devices\":\\[\"" + id + "\"\\].*"), configs);
	}
}
