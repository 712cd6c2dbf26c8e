package com.pelviza.edpsim.facility.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.EdpDeviceGroup;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.stubs.server.DeviceRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: firmware updates from the stand-in's firmware folder through the firmware facility. */
class FirmwareFacilityTest {
    /**
     * build with a count of 2 is expected to give the second device the ID after FIRST.
     */
    private static final String FIRST = "000000FF-FF00F601", SECOND = "000000FF-FF00F602";
    /**
     * A 100-character firmware ID checks that long names reach the query reply intact.
     */
    private static final String LONG_NAME = "L".repeat(100);
    @TempDir
    static Path folder;
    static TestCloud cloud;
    static EdpDeviceGroup devices;

    @BeforeAll
    static void connect() throws Exception {
        Files.write(folder.resolve("00001234_Test_Type_2.0.0.1.bin"), new byte[10000]);
        Properties settings = new Properties();
        settings.setProperty("firmware.folder", folder.toString());
        cloud = new TestCloud(settings);
        // A reconnect interval of 1 brings both devices back after the disconnects in the first
        // test.
        devices = EdpDeviceBuilder.defaultBuilder().vendorID(0x1234).deviceType("Test Type").reconnectInterval(1)
                .addFacilityBuilder(FirmwareFacilityBuilder.defaultBuilder()
                        .addFirmwareTarget(new FirmwareTarget((byte) 1, "1.0.0.0").setFirmwareId(LONG_NAME)))
                .build(DeviceID.from(FIRST), 2);
        devices.connect("localhost", cloud.edpPort);
        // Waits up to 5 s for the second device to connect.
        assertTrue(TestCloud.await(() -> cloud.device(SECOND) != null && cloud.device(SECOND).connected, 5000));
    }

    @AfterAll
    static void stop() {
        devices.shutdown();
        cloud.stop();
    }

    @Test
    void updateSendsTheFileAndTheDeviceReportsTheNewVersion() throws Exception {
        String reply = cloud.sci(FIRST, "<update_firmware target=\"0\" version=\"2.0.0.1\"/>");
        assertTrue(reply.contains("progress=\"100\" status=\"successful\""), reply);
        String info = cloud.sci(FIRST, "<query_firmware_targets/>");
        assertTrue(info.contains("<target number=\"0\" version=\"2.0.0.1\" code_size=\"10000\" name=\"Binary Image\"/>"), info);
        assertTrue(info.contains("name=\"" + LONG_NAME + "\""), info);

        // The records are fetched before disconnecting, and the test expects the server to update
        // these same objects when the devices reconnect.
        DeviceRecord first = cloud.device(FIRST), second = cloud.device(SECOND);
        cloud.sci(FIRST, "<disconnect/>");
        cloud.sci(SECOND, "<disconnect/>");
        // Waits for both devices to drop, then for both to come back.
        assertTrue(TestCloud.await(() -> !first.connected && !second.connected, 5000));
        assertTrue(TestCloud.await(() -> first.connected && second.connected, 5000));
        // Only FIRST was updated, so SECOND still reports 1.0.0.0.
        assertEquals("2.0.0.1", first.firmwareTargets.get(0));
        assertEquals("1.0.0.0", second.firmwareTargets.get(0));
    }

    @Test
    void updateToATargetTheDeviceLacksFails() throws Exception {
        // The device has no target 3, so it refuses the download with status 1.
        assertTrue(cloud.sci(SECOND, "<update_firmware target=\"3\" version=\"2.0.0.1\"/>")
                .contains("Device denied the download to target 3 (status 1)"));
    }
}
