/*
 * Tests RCI requests end to end by starting one TestCloud server for the whole class, connecting
 * simulated devices to its EDP port, and posting SCI send_message operations to its HTTPS web
 * service. The connect helper records each device in a shared static list, so the AfterAll hook
 * can shut every device down before it stops the server. rci unwraps the rci_reply from the SCI
 * answer. Each test connects a device under its own ID because devices stay connected until the
 * class ends. Two tests run without the server: one loads a profile written by ProfileCreator in a
 * child JVM, the other captures BCryptPasswordTransformer's printed output.
 */
package com.pelviza.edpsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityBuilder;
import com.pelviza.edpsim.facility.messaging.binaryrci.BinaryRciServiceBuilder;
import com.pelviza.edpsim.facility.rci.RciFacilityBuilder;
import com.pelviza.edpsim.facility.xbee.XbeeManagerFactory;
import com.pelviza.edpsim.rci.BCryptPasswordTransformer;
import com.pelviza.edpsim.rci.ProfileCreator;
import com.pelviza.edpsim.rci.RciProcessorFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCrypt;

/** Jobs J4-J7, J14 and J15: RCI to devices through the stand-in cloud server. */
class RciJobsTest {
    static TestCloud cloud;
    /**
     * Holds every device a test builds, including ones never connected, so that stop shuts each
     * one down.
     */
    static final List<EdpDevice> devices = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        cloud = new TestCloud();
    }

    @AfterAll
    static void stop() {
        // Devices are shut down before the server stops.
        devices.forEach(EdpDevice::shutdown);
        cloud.stop();
    }

    static EdpDevice connect(EdpDeviceBuilder builder, String id) throws Exception {
        EdpDevice device = builder.build(DeviceID.from(id));
        devices.add(device);
        device.connect("localhost", cloud.edpPort);
        // Polls every 50 ms for up to 10 s until the server has a record for the short ID and
        // marks it connected, so that no SCI request is sent before the device is registered.
        assertTrue(TestCloud.await(() -> cloud.device(id) != null && cloud.device(id).connected, 10000));
        return device;
    }

    /** The rci_reply of the SCI operation sent to the device. */
    static Element rci(String id, String operation) throws Exception {
        // The XPath searches the whole SCI reply, because the device's answer is nested inside the
        // send_message wrapper. Binary RCI replies are found the same way.
        return (Element) DocumentHelper.parseText(cloud.sci(id, operation)).selectSingleNode("//rci_reply");
    }

    @Test
    void rciOverMessaging() throws Exception {
        AtomicReference<String> rebooted = new AtomicReference<>();
        // The interceptor answers only queries that contain a custom element and returns null
        // otherwise, so the built-in processor handles every other command.
        connect(EdpDeviceBuilder.defaultBuilder().rebootListener(rebooted::set).rciInterceptor((id, query) ->
                query.element("custom") != null ? "<query_state><custom>" + id + "</custom></query_state>" : null),
                "000000FF-FF000401");
        // The request holds ten commands, and the reply's elements come back in the same order,
        // indexed 0 to 9: the two set_settings, three query_settings, two query_states,
        // query_descriptor, the unknown command and reboot.
        Element reply = rci("000000FF-FF000401", "<rci_request version=\"1.1\">"
                + "<set_setting><serial><baud>19200</baud></serial><auth><password>secret</password></auth></set_setting>"
                + "<set_setting action=\"deferred\"><system><name>Stored</name></system></set_setting>"
                + "<query_setting source=\"stored\"><system/></query_setting><query_setting compare_to=\"stored\"/>"
                + "<query_setting><auth/></query_setting><query_state><device_info/></query_state>"
                + "<query_state><custom/></query_state><query_descriptor/><unknown/><reboot/></rci_request>");
        List<Element> r = reply.elements();
        // The deferred set is readable only from the stored source, so index 2 returns "Stored".
        assertEquals("Stored", r.get(2).valueOf("system/name"));
        // compare_to with no group returns all three groups. They are sorted because their order
        // in the reply is not fixed by the test.
        assertEquals("[auth, serial, system]", r.get(3).elements().stream().map(Element::getName).sorted().toList().toString());
        // The password is read back as a bcrypt hash of "secret", not as plain text.
        assertTrue(BCrypt.checkpw("secret", r.get(4).valueOf("auth/password")));
        assertEquals("Simulated Device", r.get(5).valueOf("device_info/product"));
        // The interceptor receives the ID in its full four-group form.
        assertEquals("00000000-00000000-000000FF-FF000401", r.get(6).valueOf("custom"));
        assertEquals("rci_request", r.get(7).valueOf("descriptor/@element"));
        assertEquals("Unknown command", r.get(8).valueOf("desc"));
        assertEquals("reboot", r.get(9).getName());
        assertEquals("Sent RCI Reboot Request to Device", rebooted.get());
    }

    @Test
    void rciFacilityInBlocks() throws Exception {
        // Only the RCI facility is added, with a chunk size of 64. The descriptor reply is far
        // longer than that, so it has to arrive in several blocks.
        connect(EdpDeviceBuilder.emptyBuilder().addFacilityBuilder(RciFacilityBuilder.defaultBuilder().chunkSize(64)),
                "000000FF-FF000402");
        Element reply = rci("000000FF-FF000402", "<rci_request><query_descriptor><query_setting/></query_descriptor></rci_request>");
        assertEquals("password", reply.valueOf("query_descriptor/descriptor/descriptor[@element='auth']/element[2]/@name"));
    }

    @Test
    void binaryRci() throws Exception {
        // The binary RCI service is added to the messaging facility. Wrapping the request in
        // binary_rci_request sends it through that service.
        connect(EdpDeviceBuilder.defaultBuilder().addFacilityBuilder(MessagingFacilityBuilder.defaultBuilder()
                .addServiceBuilder(BinaryRciServiceBuilder.defaultBuilder())), "000000FF-FF000403");
        Element reply = rci("000000FF-FF000403", "<binary_rci_request><rci_request><set_setting><serial><baud>38400</baud>"
                + "</serial></set_setting><query_setting><serial/></query_setting><query_state/></rci_request></binary_rci_request>");
        // The baud set earlier in the same request is already visible to the later query.
        assertEquals("38400", reply.valueOf("query_setting/serial/baud"));
        assertEquals("1.0.0.0", reply.valueOf("query_state/device_info/firmware_version"));
    }

    @Test
    void binaryRciFieldIdAbove63() throws Exception {
        // This profile defines group g (bin_id 0) with one string field f whose bin_id is 64.
        // Setting f to "b" and querying g must round-trip through the binary service.
        connect(EdpDeviceBuilder.defaultBuilder().rciProcessorFactory(RciProcessorFactory.loadFrom("<rci_elements><query_setting><g>"
                + "<f>a</f></g></query_setting><query_state/><query_descriptor name=\"query_setting\"><descriptor element=\"query_setting\">"
                + "<descriptor element=\"g\" bin_id=\"0\"><element name=\"f\" type=\"string\" bin_id=\"64\"/></descriptor>"
                + "</descriptor></query_descriptor></rci_elements>")).addFacilityBuilder(MessagingFacilityBuilder.defaultBuilder()
                .addServiceBuilder(BinaryRciServiceBuilder.defaultBuilder())), "000000FF-FF000407");
        Element reply = rci("000000FF-FF000407", "<binary_rci_request><rci_request><set_setting><g><f>b</f></g></set_setting>"
                + "<query_setting><g/></query_setting></rci_request></binary_rci_request>");
        assertEquals("b", reply.valueOf("query_setting/g/f"));
    }

    @Test
    void defaultFactoriesKeepTheirOwnDescriptors() {
        // The descriptor set here must not be visible to a later defaultFactory call, which is
        // expected to return a factory with its own descriptors.
        RciProcessorFactory.defaultFactory().setDescriptor("extra", "<query_descriptor/>");
        assertNull(RciProcessorFactory.defaultFactory().getDescriptor("extra"));
    }

    @Test
    void xbeeNodes() throws Exception {
        EdpDevice device = connect(EdpDeviceBuilder.defaultBuilder()
                .xbeeManagerFactory(XbeeManagerFactory.defaultFactory().initialNodeCount(2)), "000000FF-FF000404");
        // The second of the two initial node addresses is the one configured below.
        String node = device.getXbeeManager().getXbeeNodeAddresses().get(1);
        // Within one do_command, discovery runs first, then pan_id is set on the chosen node, then
        // that node's settings are queried.
        Element reply = rci("000000FF-FF000404", "<rci_request><do_command target=\"zigbee\"><discover/>"
                + "<set_setting addr=\"" + node + "\"><radio><pan_id>7</pan_id></radio></set_setting>"
                + "<query_setting addr=\"" + node + "\"/></do_command></rci_request>");
        // The node at list position 1 is expected as the discovered device with index 2.
        assertEquals(node, reply.valueOf("do_command/discover/device[@index='2']/ext_addr"));
        assertEquals("7", reply.valueOf("do_command/query_setting/radio/pan_id"));
    }

    @Test
    void profileCreatorRoundTrip() throws Exception {
        // The full four-group ID form is used here, for both DeviceID.from and the server lookup.
        String id = "00000000-00000000-000000FF-FF000405";
        // The profile file read back later is named default_round_trip_1.0.0.0.xml, from this
        // device type.
        connect(EdpDeviceBuilder.defaultBuilder().vendorID(0xFE000010).deviceType("Round Trip"), id);
        // The name is set before profiling so that the copied profile carries "Copied".
        rci(id, "<rci_request><set_setting><system><name>Copied</name></system></set_setting></rci_request>");
        Path dir = Files.createTempDirectory("profile");
        // ProfileCreator runs with this directory as its working directory, so its output lands
        // under src/main/resources.
        Files.createDirectories(dir.resolve("src/main/resources"));
        // A child JVM with the same class path runs ProfileCreator against the server's HTTPS
        // port. The trust store stubs/server.p12 lets it accept the server's certificate, and the
        // arguments are the user, the password, the device ID and the URL.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + new File("stubs/server.p12").getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
                ProfileCreator.class.getName(), "admin", "admin", id, "https://localhost:" + cloud.httpsPort)
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // The copy is built from the profile and never connected. It answers RCI locally through
        // getRciProcessor.
        EdpDevice copy = EdpDeviceBuilder.defaultBuilder()
                .profile(new FileInputStream(dir.resolve("src/main/resources/default_round_trip_1.0.0.0.xml").toFile()))
                .build(DeviceID.from("000000FF-FF000406"));
        devices.add(copy);
        Element reply = DocumentHelper.parseText(copy.getRciProcessor().process(
                "<rci_request><query_setting><system/></query_setting><query_descriptor/></rci_request>")).getRootElement();
        assertEquals("Copied", reply.valueOf("query_setting/system/name"));
        assertEquals("rci_request", reply.valueOf("query_descriptor/descriptor/@element"));
    }

    @Test
    void bcryptPasswordTransformer() {
        // System.out is swapped to capture what main prints, then restored in finally even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            BCryptPasswordTransformer.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed line has the form "60 -> hash", and only the hash is kept.
        String hash = printed.toString().trim().replaceFirst("^60 -> ", "");
        // main with no arguments is expected to print a hash of an empty password.
        assertTrue(BCrypt.checkpw("", hash));
        // A value that is already hashed is returned unchanged by transformPassword.
        assertEquals(hash, new BCryptPasswordTransformer().transformPassword(null, hash));
    }
}
