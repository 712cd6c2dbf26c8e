/*
 * Tests messaging services on two devices connected to one TestCloud server, driving them with SCI
 * requests and reading the stored files back over HTTP. The areas are file system requests against
 * the default handler and an in-memory permission-aware handler; data service targets; uploads
 * stored as files and data points; CLI sessions with their limit, the interceptor and a close from
 * the device; and SM key delivery and refusal. Devices a and b are built and connected once for
 * all tests, so open sessions, callbacks and stored files carry over between tests. The node add
 * test and the concurrency test build their own unconnected devices.
 */
package com.pelviza.edpsim;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.messaging.DataService;
import com.pelviza.edpsim.facility.messaging.FileSystemServiceHandler;
import com.pelviza.edpsim.facility.messaging.FileSystemServiceHandler.File;
import com.pelviza.edpsim.facility.messaging.MessagingFacility;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityBuilder;
import com.pelviza.edpsim.facility.messaging.PermissionAwareFileSystemServiceBuilder;
import com.pelviza.edpsim.facility.messaging.Service;
import com.pelviza.edpsim.facility.messaging.cli.ExtensibleCliServiceBuilder;
import com.pelviza.edpsim.facility.messaging.se.SmartEnergyHelper;
import com.pelviza.edpsim.facility.messaging.smencryptionkeydistribution.SmEncryptionKeyDistributionServiceBuilder;
import com.pelviza.stubs.server.DeviceRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J8-J11 and J13: file system, data service, uploads, CLI and SM key through the stand-in cloud. */
public class MessagingServicesTest {
    static TestCloud cloud;
    // a: default services plus an SM key service that refuses; b: permission-aware file system
    // with its own handler, extensible CLI (four sessions at most) with an interceptor, SM key.
    static EdpDevice a, b;
    /**
     * Keys that b's SM key service passes to its consumer, in order of arrival.
     */
    static final List<byte[]> keys = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        cloud = new TestCloud();
        EdpDeviceBuilder builderA = EdpDeviceBuilder.defaultBuilder();
        // messaging() returns the facility builder that the device builder already holds, so the
        // added service is part of the device built later.
        messaging(builderA).addServiceBuilder(SmEncryptionKeyDistributionServiceBuilder.defaultBuilder().withError("no key store"));
        EdpDeviceBuilder builderB = EdpDeviceBuilder.defaultBuilder().reconnectInterval(1)
                .cliInterceptor((id, line) -> line.equals("uptime") ? "up 1 day" : null);
        messaging(builderB).addServiceBuilder(PermissionAwareFileSystemServiceBuilder.defaultBuilder().fileSystemServiceHandler(new MemoryFiles()))
                .addServiceBuilder(ExtensibleCliServiceBuilder.defaultBuilder())
                .addServiceBuilder(SmEncryptionKeyDistributionServiceBuilder.defaultBuilder().withKeyConsumer(keys::add));
        a = builderA.build(DeviceID.from("000000FF-FF00A001"));
        b = builderB.build(DeviceID.from("000000FF-FF00A002"));
        a.connect("localhost", cloud.edpPort);
        b.connect("localhost", cloud.edpPort);
        // The connect futures are ignored; this waits up to 10 s until the server lists both
        // devices as connected.
        assertTrue(TestCloud.await(() -> Arrays.asList(a, b).stream()
                .allMatch(d -> cloud.device(d.getDeviceID().toString()) != null && cloud.device(d.getDeviceID().toString()).connected), 10000));
    }

    static MessagingFacilityBuilder messaging(EdpDeviceBuilder builder) {
        // The default builder holds a messaging facility builder under this ID, which makes the
        // cast hold.
        return (MessagingFacilityBuilder) builder.getFacilityBuilder(FacilityID.MESSAGING_FACILITY.getID());
    }

    @AfterAll
    static void stop() {
        a.shutdown();
        b.shutdown();
        cloud.stop();
    }

    static String sci(EdpDevice device, String operation) throws Exception {
        return cloud.sci(device.getDeviceID().toString(), operation);
    }

    @Test
    void fileSystemWithMockAndPermissionAwareHandler() throws Exception {
        String mock = sci(a, "<file_system><commands><ls path=\"/WEB\" hash=\"md5\"/><get_file path=\"/x\"/>"
                + "<put_file path=\"/y\"><data>aGk=</data></put_file><rm path=\"/y\"/></commands></file_system>");
        // Device a's default handler answers with fixed entries, which are checked exactly as
        // returned.
        assertTrue(mock.contains("<file path=\"/WEB/fakeFileCalculatedHash.txt\" last_modified=\"1\" size=\"11\" hash=\"5289df737df57326fcdd22597afb1fac\"/>"), mock);
        assertTrue(mock.contains("<dir path=\"/WEB/fakeFolder\" last_modified=\"2\"/>"), mock);
        assertTrue(mock.contains("<data>ZmFrZSBmaWxlIGNvbnRlbnRz</data></get_file><put_file path=\"/y\"/><rm path=\"/y\"/>"), mock);

        // Put with writable="false" reaches MemoryFiles' six-argument handlePut. Then the test
        // lists the files, reads 3 bytes from offset 6, removes the file and reads it again.
        String own = sci(b, "<file_system><commands><put_file path=\"/a.txt\" writable=\"false\"><data>aGVsbG8gd29ybGQ=</data></put_file>"
                + "<ls path=\"/\" hash=\"any\"/><get_file path=\"/a.txt\" offset=\"6\" length=\"3\"/><rm path=\"/a.txt\"/>"
                + "<get_file path=\"/a.txt\"/></commands></file_system>");
        // hash="any" is answered as md5 because MemoryFiles stores an MD5 hash. last_modified 5
        // and size 11 come from handlePut.
        assertTrue(own.contains("<ls path=\"/\" hash=\"md5\"><file path=\"/a.txt\" last_modified=\"5\" size=\"11\" "
                + "hash=\"5eb63bbbe01eeed093cb22bb8f5acdc3\" readable=\"true\" writable=\"false\"/></ls>"), own);
        assertTrue(own.contains("<data>d29y</data>"), own);
        // The second get follows the rm, so handleGet throws PATH_NOT_FOUND, which is reported as
        // error id 1 with the exception's text.
        assertTrue(own.contains("<get_file path=\"/a.txt\"><error id=\"1\"><desc>no /a.txt</desc></error></get_file>"), own);
    }

    /** Files in memory, with the permissions of their last put; a put without any makes them readable and writable. */
    public static class MemoryFiles implements FileSystemServiceHandler {
        /**
         * Keyed by full path.
         */
        public final Map<String, File> files = new ConcurrentHashMap<>();

        @Override
        public void handlePut(String path, byte[] data, long offset, boolean truncate) {
            // A put without permissions makes the file readable and writable.
            handlePut(path, data, offset, truncate, true, true);
        }

        @Override
        public void handlePut(String path, byte[] data, long offset, boolean truncate, Boolean readable, Boolean writable) {
            // Each put replaces the whole file: offset and truncate are ignored, last_modified is
            // 5 and the hash is the MD5 of the data given.
            files.put(path, File.createFile(path, 5, data.length, File.HashResult.createFromPayload(File.HashAlgorithm.MD5, data),
                    null, null, data, readable, writable));
        }

        @Override
        public byte[] handleGet(String path, long offset, long length) throws FileSystemServiceException {
            File file = files.get(path);
            if (file == null) throw new FileSystemServiceException(FileSystemServiceException.ErrorCode.PATH_NOT_FOUND, "no " + path);
            // Returns the bytes from offset up to offset + length, cut at the end of the file; for
            // 11 bytes, offset 6 and length 3, that is bytes 6 to 8.
            return Arrays.copyOfRange(file.getData(), (int) offset, (int) Math.min(file.getData().length, offset + length));
        }

        @Override
        public List<File> handleLS(String path) {
            // Ignores path and returns a copy that lists every stored file.
            return new ArrayList<>(files.values());
        }

        @Override
        public void handleRM(String path) {
            // Removing a missing path does nothing.
            files.remove(path);
        }
    }

    @Test
    void dataServiceRequestsToDefaultRegisteredAndUnknownTargets() throws Exception {
        // The callback stays registered on the shared device a after this test.
        a.registerCallback("upper", (payload, device) -> payload.toUpperCase());
        String reply = sci(a, "<data_service><requests><device_request target_name=\"builtin/speedtest\"/>"
                + "<device_request target_name=\"upper\">abc</device_request><device_request target_name=\"nope\">x</device_request>"
                + "</requests></data_service>");
        // The built-in target answers with status 0 and its event path.
        assertTrue(reply.contains("target_name=\"builtin/speedtest\" status=\"0\">management/events/speedtest<"), reply);
        assertTrue(reply.contains("target_name=\"upper\" status=\"0\">ABC<"), reply);
        // An unregistered target gets status 1 and "Target not registered."
        assertTrue(reply.contains("target_name=\"nope\" status=\"1\">Target not registered.<"), reply);
    }

    @Test
    void uploadsAreKeptAndReadBack() throws Exception {
        // Triggers the built-in modem firmware update; its data point file is read at the end of
        // this test.
        sci(a, "<data_service><requests><device_request target_name=\"builtin/modem_firmware_update\"/></requests></data_service>");
        DataService data = a.getDataService();
        // Status code 0 means the upload succeeded.
        assertEquals(0, data.sendData("logs/a.txt", "one").get().getStatusCode());
        // The third argument true appends, so the file reads "onetwo" afterwards.
        data.sendData("logs/a.txt", "two", true).get();
        // Stored in dia.xml as a sample with a name and a value; the null timestamp is left out.
        data.sendDiaData("temp", 21).get();
        // The Date is built from 0x5030e5a7 seconds times 1000. The stored sample shows that
        // number again in hex, together with value 0x1000.
        SmartEnergyHelper.sendSEData(a, "00:08:A2:00:00:00:00:01", 0x1000, new Date(0x5030e5a7L * 1000)).get();
        // Uploads of a device are served under /ws/FileData/ followed by its ID.
        String files = "/ws/FileData/" + a.getDeviceID() + "/";
        assertEquals("onetwo", cloud.http("GET", files + "logs/a.txt", null));
        assertTrue(cloud.http("GET", files + "dia.xml", null).contains("<sample><name>temp</name><value>21</value></sample>"));
        String sample = cloud.http("GET", files + SmartEnergyHelper.RPC_RESPONSE_FILE, null);
        assertTrue(sample.contains("<attribute_sample ext_addr=\"00:08:A2:00:00:00:00:01\" endpoint_id=\"0x1\" cluster_id=\"0x702\" "
                + "attribute_id=\"0x100\">\n  <timestamp>0x5030e5a7</timestamp>\n  <value>0x1000</value>"), sample);
        String point = "";
        // Polls up to 150 times, 100 ms apart (about 15 s), until the CSV starts with its
        // #STREAMID header. The sleep sits in the loop's update part.
        for (int i = 0; i < 150 && !point.startsWith("#STREAMID"); i++, Thread.sleep(100)) {
            point = cloud.http("GET", files + "DataPoint/management-events-modem_firmware_update.csv", null);
        }
        assertTrue(point.contains("\nmanagement/events/modem_firmware_update,"), point);
        // The JSON value is a quoted CSV field, so its inner quotes appear doubled.
        assertTrue(point.endsWith(",\"Modem Firmware Update Results\",JSON,\"{ \"\"version\"\":\"\"2.3.43\"\" }\""), point);
    }

    @Test
    void cliSessionsInterceptorLimitAndDeviceClose() throws Exception {
        List<String> open = new ArrayList<>();
        // b allows four sessions at once, so each of these starts gets status 0.
        for (int i = 0; i < 4; i++) {
            open.add(session(sci(b, "<cli action=\"start\"/>"), "0"));
        }
        // The fifth start gets status 2, meaning no session is available.
        session(sci(b, "<cli action=\"start\"/>"), "2");
        String first = open.get(0);
        // Closes all but the first session, so a new start later succeeds.
        for (String other : open.subList(1, 4)) {
            sci(b, "<cli action=\"close\" session=\"" + other + "\">done</cli>");
        }
        // service="9" sends on the extensible service, whose kind byte is skipped; the interceptor
        // answers "uptime".
        assertTrue(sci(b, "<cli action=\"command\" session=\"" + first + "\" service=\"9\">uptime</cli>").contains(">up 1 day</cli>"));
        // The interceptor returns null for this line, so the shell's echo answers.
        assertTrue(sci(b, "<cli action=\"command\" session=\"" + first + "\">echo hi</cli>").contains(">hi</cli>"));
        sci(b, "<cli action=\"close\" session=\"" + first + "\">done</cli>");
        // Once the session is closed, a command is answered with a close whose reason is "Session
        // not open".
        assertTrue(sci(b, "<cli action=\"command\" session=\"" + first + "\">echo hi</cli>").contains("closed=\"Session not open\""));

        // All earlier sessions are closed, so this start succeeds.
        String second = session(sci(b, "<cli action=\"start\"/>"), "0");
        b.closeCliSession(Short.parseShort(second), "bye");
        String closed = "";
        // Polls up to 50 times, 100 ms apart, until the server reports the session closed with the
        // device's reason.
        for (int i = 0; i < 50 && !closed.contains("closed=\"bye\""); i++, Thread.sleep(100)) {
            closed = sci(b, "<cli action=\"command\" session=\"" + second + "\">echo hi</cli>");
        }
        assertTrue(closed.contains("closed=\"bye\""), closed);
    }

    /** Checks the start status and returns the session ID. */
    static String session(String reply, String status) {
        // Captures the numeric session ID and the one-digit status; the reply is the failure
        // message.
        Matcher m = Pattern.compile("session=\"(\\d+)\" status=\"(\\d)\"").matcher(reply);
        assertTrue(m.find() && m.group(2).equals(status), reply);
        return m.group(1);
    }

    @Test
    void smKeyTagCheckedAndRefusal() throws Exception {
        // A 16-byte key in hex is accepted and handed to the consumer as raw bytes. These are
        // compared by formatting them back to hex.
        String reply = sci(b, "<sm_key>000102030405060708090a0b0c0d0e0f</sm_key>");
        assertTrue(reply.contains("valid=\"true\""), reply);
        assertEquals("000102030405060708090a0b0c0d0e0f", HexFormat.of().formatHex(keys.get(0)));
        // a's service was built withError, so it answers error id 3 with that text.
        assertTrue(sci(a, "<sm_key>000102030405060708090a0b0c0d0e0f</sm_key>").contains("<error id=\"3\">no key store</error>"));

        // A key of no AES length is refused, and the device holding it still connects again.
        assertTrue(sci(b, "<sm_key>0102030405</sm_key>").contains("<error id=\"3\">"));
        // The record is read before the disconnect, and its connected field is then polled for the
        // drop and for the return.
        DeviceRecord record = cloud.device(b.getDeviceID().toString());
        sci(b, "<disconnect/>");
        assertTrue(TestCloud.await(() -> !record.connected, 5000));
        assertTrue(TestCloud.await(() -> record.connected, 10000));
    }

    @Test
    void xbeeNodeGroupAddEndsWhenADeviceCannotSend() {
        // This group is never connected.
        EdpDeviceGroup offline = EdpDeviceBuilder.defaultBuilder().build(DeviceID.from("000000FF-FF00A010"), 1);
        // If addXbeeNode does not return within 30 s, the test fails; otherwise its result must be
        // empty.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> SmartEnergyHelper.addXbeeNode(offline)).isEmpty());
        offline.shutdown();
    }

    @Test
    void concurrentProcessingBeyondThePoolStillRunsEachCall() {
        // Each call waits until all 33 have started, so the pool's 32 threads are busy at the last.
        CountDownLatch started = new CountDownLatch(33);
        EdpDeviceBuilder builder = EdpDeviceBuilder.defaultBuilder();
        // With concurrent processing on, transactions run on the facility's thread pool instead of
        // one at a time.
        messaging(builder).concurrentTransactionProcessing(true);
        EdpDevice device = builder.build(DeviceID.from("000000FF-FF00A011"));
        MessagingFacility facility = (MessagingFacility) device.getFacility(FacilityID.MESSAGING_FACILITY.getID());
        // Replaces service 1 with one that has no capabilities and that blocks each call until all
        // 33 calls have started.
        facility.setService(1, new Service() {
            public int getServiceID() { return 1; }
            public Optional<ChannelBuffer> getServiceCapabilitiesMessage() { return Optional.empty(); }
            public void process(int transactionID, ChannelBuffer payload) {
                started.countDown();
                // The 30 s wait limits how long a call can hang, and an interruption is ignored.
                try { started.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        });
        for (int i = 0; i < 33; i++) {
            // 33 messages that differ only in the byte taken from i.
            facility.process(ChannelBuffers.wrappedBuffer(new byte[] { 1, 3, 0, (byte) i, 0, 1, 0 }));
        }
        // Zero means every one of the 33 calls reached process.
        assertEquals(0, started.getCount());
        device.shutdown();
    }
}
