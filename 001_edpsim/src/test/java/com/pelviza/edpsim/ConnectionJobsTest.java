/*
 * Runs device connections end to end against one TestCloud server that all tests share, started
 * once before them and stopped after. The tests cover a group that connects, stays up through
 * keep-alives and comes back after a server restart; builder options over TLS, and a provisioned
 * device that gets its ID from the server; a disconnect and a reboot ordered by the server; and
 * connects to a port where nothing listens, which fail and retry. Each test uses its own device
 * IDs and shuts its devices down before it ends.
 */
package com.pelviza.edpsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.facility.connection.ConnectionControlFacilityBuilder;
import com.pelviza.edpsim.facility.connection.RebootListener;
import com.pelviza.stubs.server.DeviceRecord;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1–J3: devices connect to the stand-in server, stay and come back; the server controls them. */
class ConnectionJobsTest {
    /**
     * Created in start and stopped in stop, so every test shares its ports and device records.
     */
    static TestCloud cloud;

    @BeforeAll
    static void start() throws Exception {
        cloud = new TestCloud();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    /**
     * False both when the server has no record for the ID and when the record is not marked
     * connected.
     */
    private static boolean connectedOnServer(String id) {
        DeviceRecord r = cloud.device(id);
        return r != null && r.connected;
    }

    @Test
    void groupConnectsStaysThroughKeepAlivesAndReconnectsAfterServerRestart() throws Exception {
        // build(id, 3) gives three devices with consecutive IDs from the given one, as ids lists.
        // Both keep-alive intervals are 5 s with a wait count of 2, so the pipeline's reader idle
        // time is 5 × 2 = 10 s.
        EdpDeviceGroup group = EdpDeviceBuilder.defaultBuilder().deviceType("Group Type").reconnectInterval(1)
                .keepAliveSendInterval(5).keepAliveReceiveInterval(5).keepAliveWaitCount(2)
                .build(DeviceID.from("000000FF-FF100001"), 3);
        group.connect("localhost", cloud.edpPort, 10).get(10, TimeUnit.SECONDS);
        String[] ids = { "000000FF-FF100001", "000000FF-FF100002", "000000FF-FF100003" };
        for (String id : ids) {
            // The ID is the failure message, so a failed check names the device that did not
            // arrive.
            assertTrue(TestCloud.await(() -> connectedOnServer(id), 5000), id);
            assertEquals("Group Type", cloud.device(id).type);
        }
        // Longer than the 10 s the device waits for a keep-alive.
        Thread.sleep(11000);
        // All three are still connected after the idle window, so the keep-alives kept each link
        // up.
        assertEquals(3, group.connectedCount());

        // After the restart each device must reconnect on its own. reconnectInterval(1) keeps this
        // inside the 10 s allowed.
        cloud.restart();
        for (String id : ids) {
            assertTrue(TestCloud.await(() -> connectedOnServer(id), 10000), id);
        }
        group.shutdown();
    }

    @Test
    void builderOptionsOverTlsAndProvisionedDevice() throws Exception {
        // sslEnabled(true) puts an SSL handler in client mode first in the pipeline, so this
        // device must use the server's SSL port.
        EdpDevice device = EdpDeviceBuilder.defaultBuilder().vendorID(0x01000055).deviceType("TLS Type")
                .sslEnabled(true).build(DeviceID.from("000000FF-FF200001"));
        AtomicInteger connects = new AtomicInteger();
        device.addConnectListener(d -> connects.incrementAndGet());
        device.connect("localhost", cloud.sslPort).get(10, TimeUnit.SECONDS);
        assertTrue(TestCloud.await(() -> connectedOnServer("000000FF-FF200001"), 5000));
        DeviceRecord record = cloud.device("000000FF-FF200001");
        assertEquals(Integer.valueOf(0x01000055), record.vendorId);
        assertEquals("TLS Type", record.type);
        // The connect listener must have run exactly once.
        assertTrue(TestCloud.await(() -> connects.get() == 1, 2000));

        // build(long) makes a device with a provision ID and no device ID. The security layer
        // sends the provision ID and takes the 16-byte ID the server assigns.
        EdpDevice provisioned = EdpDeviceBuilder.defaultBuilder().build(0x1234L);
        provisioned.connect("localhost", cloud.edpPort).get(10, TimeUnit.SECONDS);
        // The security layer prints the assigned bytes as four groups of 8 hex digits. Here that
        // is 0x1234 right-aligned, while the server lists the device by the short form.
        assertEquals("00000000-00000000-00000000-00001234", provisioned.getDeviceID().toString());
        assertTrue(TestCloud.await(() -> connectedOnServer("00001234"), 5000));
        device.shutdown();
        provisioned.shutdown();
    }

    @Test
    void serverDisconnectAndReboot() throws Exception {
        AtomicReference<String> reboot = new AtomicReference<>();
        String id = "00000000-00000000-000000FF-FF300001";
        EdpDevice device = EdpDeviceBuilder.defaultBuilder().reconnectInterval(1)
                .addFacilityBuilder(ConnectionControlFacilityBuilder.defaultBuilder().addRebootListener(reboot::set))
                .build(DeviceID.from(id));
        device.connect("localhost", cloud.edpPort).get(10, TimeUnit.SECONDS);
        assertTrue(TestCloud.await(() -> connectedOnServer(id), 5000));
        // The device's own disconnect completes its future once; losing the server later leaves it.
        EdpFuture<EdpDevice> disconnected = (EdpFuture<EdpDevice>) device.disconnect();
        AtomicInteger runs = new AtomicInteger();
        // Runnable::run as the executor runs the listener on the completing thread, and runs
        // counts how many times the future completed.
        disconnected.addListener(runs::incrementAndGet, Runnable::run);
        disconnected.get(5, TimeUnit.SECONDS);
        // A disconnect from the device side does not stop reconnection, so within 5 s the device
        // is back.
        assertTrue(TestCloud.await(() -> device.isConnected() && connectedOnServer(id), 5000));
        cloud.restart();
        assertTrue(TestCloud.await(() -> device.isConnected() && connectedOnServer(id), 10000));
        // Still 1: losing the server in the restart did not complete the disconnect future a
        // second time.
        assertEquals(1, runs.get());

        // The SCI reply echoes the disconnect element; the device then drops and reconnects.
        assertTrue(cloud.sci(id, "<disconnect/>").contains("<disconnect/>"));
        assertTrue(TestCloud.await(() -> !device.isConnected(), 5000));
        assertTrue(TestCloud.await(() -> device.isConnected() && connectedOnServer(id), 5000));

        cloud.sci(id, "<reboot/>");
        assertTrue(TestCloud.await(() -> reboot.get() != null, 5000));
        // The reboot listener receives the setting's string, here CONNECTION_CONTROL.
        assertEquals(RebootListener.RebootSetting.CONNECTION_CONTROL.toString(), reboot.get());
        // An ID that the server does not know gets "Device not found" instead.
        assertTrue(cloud.sci("000000FF-FF3FFFFF", "<reboot/>").contains("Device not found"));
        device.shutdown();
    }

    @Test
    void failedConnectsFailTheFutureRetryOncePerIntervalAndLeaveNoConnectionCounted() throws Exception {
        // field.get(null) reads a static field, so every device built in this JVM counts through
        // this one counter.
        Field field = EdpDeviceBuilder.class.getDeclaredField("activeConnectionsCounter");
        field.setAccessible(true);
        ActiveConnectionsCounter counter = (ActiveConnectionsCounter) field.get(null);
        // The count is captured first, so the last check compares against it instead of against
        // zero.
        int before = counter.getCount();

        EdpDevice device = EdpDeviceBuilder.defaultBuilder().reconnectInterval(1)
                .build(DeviceID.from("000000FF-FF400001"));
        AtomicInteger failures = new AtomicInteger();
        device.addConnectFailedListener(d -> failures.incrementAndGet());
        int port = TestCloud.freePort();
        Future<EdpDevice> future = device.connect("localhost", port);
        // A failed connect completes the future with an ExecutionException that wraps
        // DeviceDisconnectedException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        assertInstanceOf(DeviceDisconnectedException.class, failed.getCause());
        assertFalse(future.isCancelled());
        EdpDeviceGroup group = EdpDeviceBuilder.defaultBuilder().build(DeviceID.from("000000FF-FF400002"), 1);
        group.connect("localhost", port, 0);
        // In 3.5 s, with one attempt per second, the device tries at about 0, 1, 2 and 3 s.
        Thread.sleep(3500);
        // Neither is connected, so there is no disconnection to wait for.
        device.disconnect().get(5, TimeUnit.SECONDS);
        group.disconnect().get(5, TimeUnit.SECONDS);
        device.shutdown();
        group.shutdown();
        // One attempt a second: the first and three retries, not a doubling each interval.
        assertTrue(failures.get() >= 4 && failures.get() <= 5, "failed attempts: " + failures.get());
        // Failed attempts must leave the shared count where it was.
        assertEquals(before, counter.getCount());
    }
}
