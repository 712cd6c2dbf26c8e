/*
 * Tests CloudDeviceDiscovery and CloudDevice against a server set to return one device per page
 * and to allow a single monitor. Five devices are connected, and only three of them should be
 * found. discoverAsync turns listener callbacks into an ordered list of strings by queueing them
 * and polling until "finished", so each test compares the whole event sequence. Connection
 * listening is checked while a monitor already fills the limit. The device test changes the
 * server's record behind the model's back before refreshDevice.
 */
package com.pelviza.xbee.cloud.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.DeviceRepresentation;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.xbee.cloud.CloudJobTest;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * K5: discovery, connection listening and the device model's operations. The server pages one
 * device at a time and allows one monitor; besides two XBee3 cellular devices and an IX15 (in
 * group Lab/Bench), a device of XBee3 vendor ID but another type and a device with neither.
 */
class CloudDeviceDiscoveryTest extends CloudJobTest {

	/**
	 * These three ids, in this order, are what discovery must return.
	 */
	static final String XBEE = "000000FF-FF080501", XBEE_2 = "000000FF-FF080502", IX15 = "000000FF-FF080503";
	static EdpDevice xbee;

	@BeforeAll
	static void devices() throws Exception {
		// page.size=1 makes a three-device result span three pages; groups puts IX15 alone in
		// Lab/Bench.
		start("page.size=1", "monitors.limit=1", "groups=" + IX15 + ":Lab/Bench");
		xbee = connect(xbee3(), XBEE);
		connect(xbee3(), XBEE_2);
		connect(EdpDeviceBuilder.defaultBuilder().deviceRepresentation(DeviceRepresentation.Digi_IX15_21_2_39_67), IX15);
		// This device has the matching vendor ID but a different device type, and it must not be
		// found.
		connect(EdpDeviceBuilder.defaultBuilder().vendorID(DeviceRepresentation.XBee3_Cellular_LTEM_NBIOT_17_4_1_7.getVendorId())
				.deviceType("XBee3 Global"), "000000FF-FF080504");
		// The default builder gives neither that vendor ID nor that type, so this device must not
		// be found either.
		connect(EdpDeviceBuilder.defaultBuilder(), "000000FF-FF080505");
	}

	/**
	 * Renders short ids in List.toString form, e.g. "[000000FF-FF080503]".
	 */
	static String ids(List<CloudDevice> devices) {
		return devices.stream().map(device -> device.getDeviceID().toShortString()).collect(Collectors.toList()).toString();
	}

	/** The events of an asynchronous discovery, up to its end. */
	static List<String> discoverAsync(CloudAccount account, List<String> groups) throws InterruptedException {
		// A blocking queue hands over the events, which arrive asynchronously, and keeps them in
		// arrival order.
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		new CloudDeviceDiscovery(account, PLATFORMS).discoverDevices(new ICloudDeviceDiscoveryListener() {
			public void discoveryStarted() {
				events.add("started");
			}

			public void discoveryFinished() {
				events.add("finished");
			}

			public void devicesDiscovered(ArrayList<CloudDevice> devices) {
				events.add(ids(devices));
			}

			public void discoveryFailed(String errorMessage) {
				events.add(errorMessage);
			}
		}, groups);
		List<String> all = new ArrayList<>();
		do {
			all.add(events.poll(10, TimeUnit.SECONDS));
		} while (!"finished".equals(all.get(all.size() - 1)));
		return all;
	}

	@Test
	void discoveryFindsTheXBee3AndIX15DevicesPageByPageAndByGroup() throws Exception {
		// Synchronous discovery returns exactly the three matching devices, in id order, across
		// the pages.
		assertEquals("[" + XBEE + ", " + XBEE_2 + ", " + IX15 + "]", ids(new CloudDeviceDiscovery(account, PLATFORMS).discoverDevices()));
		// The group filter leaves only IX15.
		assertEquals(List.of("started", "[" + IX15 + "]", "finished"), discoverAsync(account, List.of("Lab/Bench")));
		String unauthorized = MessageFormat.format(XBeeCloudAddon.getBundle().getString("error.unauthorized_request"), "admin");
		// A wrong password gives one failure event, the bundle message formatted with the user
		// name, between started and finished.
		assertEquals(List.of("started", unauthorized, "finished"),
				discoverAsync(new CloudAccount("https://localhost:" + cloud.httpsPort, "admin", "wrong"), null));
		List<String> forbidden = discoverAsync(new CloudAccount("https://localhost:" + cloud.httpsPort, "guest", "guest"), null);
		// guest gets three events, and the middle one carries the server's own no-rights text.
		assertEquals(3, forbidden.size(), forbidden.toString());
		assertTrue(forbidden.get(1).endsWith("User guest has no rights to this service"), forbidden.toString());
	}

	@Test
	void connectionListeningReportsEachChangeEvenWithTheMonitorLimitReached() throws Exception {
		// This monitor fills the limit of one before listening starts.
		account.getClient().getMonitorClient().createTcpMonitor("DeviceCore");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		CloudDeviceDiscovery discovery = new CloudDeviceDiscovery(account, PLATFORMS);
		discovery.startConnectionListening(new ICloudDeviceConnectionListener() {
			public void deviceAdded(CloudDevice device) {
				events.add("added " + device.getDeviceID().toShortString() + " " + device.isConnected());
			}

			public void deviceDeleted(CloudDevice device) {
				events.add("deleted " + device.getDeviceID().toShortString());
			}

			public void deviceUpdated(CloudDevice device) {
				events.add("updated " + device.getDeviceID().toShortString() + " " + device.isConnected());
			}
		});
		// Waits until a monitor is active before any change is made, so that no event can be
		// missed.
		assertTrue(TestCloud.await(() -> !account.getClient().getMonitorClient().getMonitorsByCondition("monStatus='ACTIVE'").isEmpty(), 10000));
		xbee.disconnect();
		// The disconnect reports the device as not connected; auto-reconnect then brings a second
		// update with true.
		assertEquals("updated " + XBEE + " false", events.poll(10, TimeUnit.SECONDS));
		assertEquals("updated " + XBEE + " true", events.poll(10, TimeUnit.SECONDS));
		connect(xbee3(), "000000FF-FF080506");
		assertEquals("added 000000FF-FF080506 true", events.poll(10, TimeUnit.SECONDS));
		// Deleting the inventory record reports the device as deleted.
		cloud.http("DELETE", "/ws/v1/devices/inventory/000000FF-FF080506", null);
		assertEquals("deleted 000000FF-FF080506", events.poll(10, TimeUnit.SECONDS));
		discovery.stopConnectionListening();
		// After stopping, no monitor of any condition remains, not even the one this test created
		// directly.
		assertTrue(account.getClient().getMonitorClient().getMonitorsByCondition(null).isEmpty());
	}

	@Test
	void deviceOperationsReadTheDeviceAndChangeItsRecord() throws Exception {
		CloudDevice device = discover(XBEE_2);
		assertEquals("11417", device.getFirmwareVersion());
		// The hardware version is filled only by this explicit read.
		device.readHardwareVersion();
		assertEquals("0x4A", device.getHardwareVersionString());
		assertEquals("M1.02.03", device.getModemVersion());
		assertFalse(device.isSmUdpEnabled());
		device.enableSmUdp();
		// The name is changed on the server record and SM/UDP is cleared only on the local model.
		// refreshDevice then reloads both from the server, giving "bench" and true.
		cloud.http("PUT", "/ws/v1/devices/inventory/" + XBEE_2, "{\"name\":\"bench\"}");
		device.setSmUdpEnabled(false);
		device.refreshDevice();
		assertEquals("bench", device.getName());
		assertTrue(device.isSmUdpEnabled());
	}
}
