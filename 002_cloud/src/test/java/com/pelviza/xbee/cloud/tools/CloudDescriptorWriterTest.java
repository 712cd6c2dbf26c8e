package com.pelviza.xbee.cloud.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.DescriptorSetting;
import com.pelviza.xbee.models.HardwareVersion;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * K9: a descriptor written from a device's query_descriptor replies parses back into its settings.
 */
class CloudDescriptorWriterTest {

	private static final String STATE_REPLY = "<rci_reply version=\"1.1\"><query_descriptor>"
			+ "<descriptor element=\"query_state\" desc=\"Retrieve device state\">"
			+ "<descriptor element=\"firmware\" desc=\"Firmware\">"
			+ "<element name=\"fw_version\" desc=\"(VR) Firmware version\" type=\"string\"/>"
			+ "<element name=\"hw_version\" desc=\"(HV) Hardware version\" type=\"string\"/>"
			+ "</descriptor></descriptor></query_descriptor></rci_reply>";

	private static final String SETTING_REPLY = "<rci_reply version=\"1.1\"><query_descriptor>"
			+ "<descriptor element=\"query_setting\" desc=\"Retrieve device configuration\">"
			+ "<descriptor element=\"serial\" desc=\"Serial port\">"
			+ "<element name=\"baud\" desc=\"(BD) Baud rate\" type=\"enum\"/>"
			+ "<element name=\"ap\" desc=\"(AP) API mode\" type=\"enum\"/>"
			+ "<element name=\"comment\" desc=\"No AT command\" type=\"string\"/>"
			+ "</descriptor>"
			+ "<descriptor element=\"system\" desc=\"System\">"
			+ "<element name=\"node_id\" desc=\"(NI) Node identifier\" type=\"string\"/>"
			+ "</descriptor></descriptor></query_descriptor></rci_reply>";

	@Test
	void writtenDescriptorParsesBack(@TempDir Path dir) throws Exception {
		CloudDevice device = new CloudDevice(null, "00010000-00000000-0013A200-40A1B2C3", "XBee3 Cellular LTE-M", 1, true);
		device.setFirmwareVersion("11415");
		device.setHardwareVersion(HardwareVersion.get((byte) 0x4A));
		File file = dir.resolve("descriptors/xbee.xml").toFile();

		CloudDescriptorWriter.writeDescriptor(device, STATE_REPLY, SETTING_REPLY, file);
		CloudDescriptor descriptor = CloudDescriptorParser.parseFile(file, true);

		assertEquals("11415", descriptor.getFirmwareVersion());
		assertEquals("0x4A", descriptor.getHardwareVersion());
		assertEquals(List.of("VR firmware fw_version true", "HV firmware hw_version true", "BD serial baud false",
				"AP serial ap false", "NI system node_id false"), describe(descriptor.getSettings()));
	}

	private static List<String> describe(List<DescriptorSetting> settings) {
		return settings.stream().map(s -> s.getAtCommand() + " " + s.getGroup() + " " + s.getName() + " " + s.isState())
				.collect(Collectors.toList());
	}
}
