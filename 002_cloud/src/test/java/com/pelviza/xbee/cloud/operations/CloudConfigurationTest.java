/*
 * Tests CloudConfiguration's static descriptor, read and write operations on simulated devices
 * connected through the CloudJobTest base. devices starts the server and connects two devices, the
 * second with auto-reconnect off so it stays away once it is disconnected. It then discovers the
 * first one into the shared device that most tests use. Outcomes are checked both through return
 * values (null or true on success, a message or false on failure) and through the errors list that
 * a progress listener fills.
 */
package com.pelviza.xbee.cloud.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.edpsim.TestCloud;
import com.pelviza.xbee.cloud.CloudJobTest;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;

import com.pelviza.xbee.cloud.tools.CloudDescriptorParser;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** K6 and K7: an XBee3 cellular device's settings and state read and written through the cloud. */
class CloudConfigurationTest extends CloudJobTest {

	/**
	 * XBEE serves the live tests; AWAY is the one later disconnected for the cached-read case.
	 */
	static final String XBEE = "000000FF-FF080601", AWAY = "000000FF-FF080602";
	static CloudDevice device;

	@BeforeAll
	static void devices() throws Exception {
		start();
		connect(xbee3(), XBEE);
		// With auto-reconnect off, the device does not return after the disconnect in
		// cachedReadsAnswerWhileTheDeviceIsAway.
		connect(xbee3().autoReconnect(false), AWAY);
		device = discover(XBEE);
	}

	/**
	 * AT command and name are both set to name. The boolean is the state flag, true for HV and MV,
	 * which the descriptor lists as states.
	 */
	static AbstractXBeeSetting setting(String group, String name, boolean state, String value) {
		AbstractXBeeSetting setting = new XBeeSettingText(name, group, name, state);
		setting.setCurrentValue(value);
		return setting;
	}

	/**
	 * Copies into a resizable ArrayList instead of returning the fixed-size Arrays.asList view.
	 */
	static ArrayList<AbstractXBeeSetting> list(AbstractXBeeSetting... settings) {
		return new ArrayList<>(Arrays.asList(settings));
	}

	@Test
	void descriptorsDownloadFromTheCloudCacheAndParseBack(@TempDir Path dir) throws Exception {
		device.readHardwareVersion();
		File file = dir.resolve("xbee3.xml").toFile();
		CloudConfiguration.downloadDescriptors(device, file);
		CloudDescriptor descriptor = CloudDescriptorParser.parseFile(file, true);
		assertEquals("11417 0x4A", descriptor.getFirmwareVersion() + " " + descriptor.getHardwareVersion());
		List<String> settings = new ArrayList<>();
		descriptor.getSettings().forEach(s -> settings.add(s.getAtCommand() + " " + s.isState()));
		// containsAll lets the descriptor hold more settings; on failure the message prints the
		// full list.
		assertTrue(settings.containsAll(List.of("AP false", "HV true", "MV true")), settings.toString());
	}

	@Test
	void settingsAndStatesReadOneByOneAndTogether() {
		AbstractXBeeSetting ap = setting("serial", "AP", false, null), hv = setting("firmware", "HV", true, null);
		AbstractXBeeSetting mv = setting("cellular", "MV", true, null);
		// A single read returns null on success and stores the value on the setting itself.
		assertNull(CloudConfiguration.readSetting(device, hv, progress(new ArrayList<>())));
		assertEquals("4A", hv.getCurrentValue());
		// The last argument false asks the device directly; cachedReadsAnswerWhileTheDeviceIsAway
		// shows true answering from the cache.
		assertTrue(CloudConfiguration.readSettings(device, list(ap, hv, mv), progress(new ArrayList<>()), false));
		assertEquals("0 4A M1.02.03", ap.getCurrentValue() + " " + hv.getCurrentValue() + " " + mv.getCurrentValue());
		// With a null AT command, the value is still found through group firmware and name HV.
		AbstractXBeeSetting noAtCommand = new XBeeSettingText(null, "firmware", "HV", true);
		assertTrue(CloudConfiguration.readSettings(device, list(noAtCommand), progress(new ArrayList<>()), false));
		assertEquals("4A", noAtCommand.getCurrentValue());
	}

	@Test
	void cachedReadsAnswerWhileTheDeviceIsAway() throws Exception {
		CloudDevice away = discover(AWAY);
		AbstractXBeeSetting hv = setting("firmware", "HV", true, null), ap = setting("serial", "AP", false, null);
		// This first read, made while the device is connected, fills the cache.
		assertTrue(CloudConfiguration.readSettings(away, list(ap, hv), progress(new ArrayList<>()), false));
		cloud.sci(AWAY, "<disconnect/>");
		assertTrue(TestCloud.await(() -> !cloud.device(AWAY).connected, 5000));
		// Clearing hv proves that the next value comes from the cache and was not left over.
		hv.setCurrentValue(null);
		assertTrue(CloudConfiguration.readSettings(away, list(ap, hv), progress(new ArrayList<>()), true));
		assertEquals("4A", hv.getCurrentValue());
		List<String> errors = new ArrayList<>();
		// An uncached read of the away device fails. The reason is the second entry the listener
		// records.
		assertTrue(!CloudConfiguration.readSettings(away, list(hv), progress(errors), false));
		assertTrue(errors.get(1).endsWith("Device not connected"), errors.get(1));
	}

	@Test
	void writtenSettingsReadBackFromTheDevice() throws Exception {
		// After a write to AP, modeChanged reports true; the read-back goes to the device.
		assertNull(CloudConfiguration.writeSetting(device, setting("serial", "AP", false, "1"), progress(new ArrayList<>())));
		assertTrue(CloudConfiguration.modeChanged());
		assertEquals("1", CloudConfiguration.readSettingParameter(device, "AP", "serial", false));
		assertTrue(CloudConfiguration.writeSettings(device, list(setting("serial", "AP", false, "2")), false, true, progress(new ArrayList<>())));
		assertEquals("2", CloudConfiguration.readSettingParameter(device, "AP", "serial", false));
		// A number setting whose last constructor argument is null is written like a text one.
		AbstractXBeeSetting noUnits = new XBeeSettingNumber("AP", "serial", "AP", false, null);
		noUnits.setCurrentValue("1");
		assertTrue(CloudConfiguration.writeSettings(device, list(noUnits), false, true, progress(new ArrayList<>())));
		assertEquals("1", CloudConfiguration.readSettingParameter(device, "AP", "serial", false));
	}

	@Test
	void writesTheDeviceRefusesGiveItsReason() {
		List<String> errors = new ArrayList<>();
		// The device refuses the unknown field XX, and its reason reaches the error list.
		assertTrue(!CloudConfiguration.writeSettings(device, list(setting("serial", "XX", false, "1")), false, false, progress(errors)));
		assertTrue(errors.get(1).endsWith("Settings field unknown (XX)"), errors.get(1));
		// An empty group gives the bundle's list header, then a line "\n - AP: " with the
		// invalid-group text.
		assertEquals(XBeeCloudAddon.getBundle().getString("error.writing_settings.list")
				+ "\n - AP: " + XBeeCloudAddon.getBundle().getString("error.writing_setting.invalid_group"),
				CloudConfiguration.writeSetting(device, setting("", "AP", false, "1"), progress(errors)));
	}
}
