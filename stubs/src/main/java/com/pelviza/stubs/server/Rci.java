// Stand-in cloud server: RCI requests sent to devices, as text through the RCI facility or the
// messaging RCI service, and through the binary RCI service.
package com.pelviza.stubs.server;

import com.pelviza.commons.ByteUtil;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.BinaryRCIEncodeDecode;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.DescriptorCacheUtil;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.DescriptorNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Registers the SCI operations {@code <rci_request>} and {@code <binary_rci_request>}, both
 * answered by the device's {@code <rci_reply>}. An rci_request goes through the RCI facility
 * when the device advertised it, else through the messaging RCI service. A binary_rci_request
 * wraps an rci_request, which is encoded for the binary RCI service with the descriptors the
 * device gives for its commands (query_descriptor), and the answer decoded with them.
 */
class Rci {
    static final int SERVICE_RCI = 3, SERVICE_BINARY_RCI = 4;
    private static final int TIMEOUT_SECONDS = 60;

    static void register(CloudServer server) {
        server.onSci("rci_request", (device, op) -> DocumentHelper.parseText(rci(device, op.asXML())).getRootElement());
        server.onSci("binary_rci_request", (device, op) -> binaryRci(device, op.element("rci_request")));
    }

    /** Sends the RCI request to the device; returns its rci_reply. */
    static String rci(DeviceRecord device, String request) throws Exception {
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        byte[] reply = device.facilities.contains(DeviceSession.FACILITY_RCI) ? viaFacility(device.session(), bytes)
                : device.session().request(SERVICE_RCI, bytes).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return new String(reply, StandardCharsets.UTF_8);
    }

    /** Sends the RCI commands, given as XML text, to the device; returns its rci_reply. */
    static Element query(DeviceRecord device, String commands) throws Exception {
        return DocumentHelper.parseText(rci(device, "<rci_request version=\"1.1\">" + commands + "</rci_request>"))
                .getRootElement();
    }

    /**
     * One exchange with the RCI facility, one at a time per device. Request {@code 01 00 len4
     * data}; reply {@code 04 compression [uncompressed-len4 with zlib] len4 data}, then
     * {@code 05 data} blocks and a last {@code 06 data} until len bytes have come.
     */
    private static byte[] viaFacility(DeviceSession session, byte[] request) throws Exception {
        synchronized (session) {
            CompletableFuture<byte[]> done = new CompletableFuture<>();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int[] header = new int[2]; // compression, length
            session.onFacility(DeviceSession.FACILITY_RCI, message -> {
                ByteBuffer in = ByteBuffer.wrap(message);
                if (in.get() == 0x04) {
                    header[0] = in.get();
                    if (header[0] != 0) in.getInt();
                    header[1] = in.getInt();
                }
                data.write(message, in.position(), in.remaining());
                if (data.size() >= header[1]) done.complete(data.toByteArray());
            });
            session.sendFacility(DeviceSession.FACILITY_RCI, ByteBuffer.allocate(6 + request.length)
                    .put((byte) 0x01).put((byte) 0).putInt(request.length).put(request).array());
            byte[] reply = done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return header[0] == 0 ? reply : ByteUtil.decompress(reply);
        }
    }

    /** Runs the rci_request through the binary RCI service. */
    static Element binaryRci(DeviceRecord device, Element request) throws Exception {
        Map<String, DescriptorNode> descriptors = new HashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Element command : request.elements()) {
            String name = command.getName();
            BinaryRCIEncodeDecode.encodeCommand(command, descriptor(device, descriptors, name.replace("set_", "query_")),
                    descriptor(device, descriptors, name), out, false);
        }
        byte[] answer = device.session().request(SERVICE_BINARY_RCI, out.toByteArray()).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(answer));
        Element reply = DocumentHelper.createElement("rci_reply").addAttribute("version", "1.1");
        while (in.available() > 0) {
            byte[] header = BinaryRCIEncodeDecode.decodeNumberValue(in);
            String name = BinaryRCIEncodeDecode.hasErrors(header) ? "" : BinaryRCIEncodeDecode.getCommandString(header);
            reply.add(BinaryRCIEncodeDecode.decodeCommand(in, descriptor(device, descriptors, name.replace("set_", "query_")),
                    descriptor(device, descriptors, name), header));
        }
        return reply;
    }

    /** The device's descriptor of the command, from query_descriptor; null when it has none or no command is named. */
    private static DescriptorNode descriptor(DeviceRecord device, Map<String, DescriptorNode> cache, String command)
            throws Exception {
        if (!command.isEmpty() && !cache.containsKey(command)) {
            Node d = query(device, "<query_descriptor><" + command + "/></query_descriptor>")
                    .selectSingleNode("query_descriptor/descriptor");
            cache.put(command, d == null ? null : DescriptorCacheUtil.parseAndCreateDescriptorTree(
                    new ByteArrayInputStream(d.asXML().getBytes(StandardCharsets.UTF_8)), false));
        }
        return cache.get(command);
    }
}
