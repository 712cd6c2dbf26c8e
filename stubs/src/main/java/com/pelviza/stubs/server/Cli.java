// Stand-in cloud server: CLI sessions with devices (services 5 basic, 8 executable, 9 extensible).
package com.pelviza.stubs.server;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Registers the stand-in SCI operation {@code <cli action="start|command|close" session=".."
 * service="5|8|9" kind="0">text</cli>} (the messages are in the device's CliUtil):
 * start opens a session in line mode with a new ID and answers {@code session} and the device's {@code status}
 * (0 success, 1 general error, 2 no sessions available, 3 unsupported terminal mode); command
 * sends the text as a command line (with the kind byte on service 9) and answers the output;
 * close sends the text as the reason. A session the device does not know, or closed itself,
 * answers {@code closed="reason"}. Without {@code service}, the first CLI service the device
 * advertised is used; a service the device did not advertise is refused. Closes sent by the device
 * are printed, kept and answered.
 */
class Cli {
    private static final int START = 1, START_REPLY = 2, COMMAND = 3, CLOSE = 5, CLOSE_REPLY = 6;

    static void register(CloudServer server) {
        AtomicInteger nextSession = new AtomicInteger();
        Map<String, String> closedByDevice = new ConcurrentHashMap<>();
        server.onSci("cli", (device, op) -> {
            String action = op.attributeValue("action");
            short session = action.equals("start") ? (short) nextSession.incrementAndGet()
                    : Short.parseShort(op.attributeValue("session"));
            Element reply = DocumentHelper.createElement("cli").addAttribute("action", action)
                    .addAttribute("session", String.valueOf(session));
            String reason = closedByDevice.get(device.id + "/" + session);
            if (reason != null) return reply.addAttribute("closed", reason);
            int service = Integer.parseInt(op.attributeValue("service",
                    String.valueOf(device.services.stream().filter(s -> s == 5 || s == 8 || s == 9).findFirst().orElse(5))));
            if (!device.services.contains(service))
                throw new IllegalStateException("Device has no CLI service " + service);
            byte[] text = op.getText().getBytes(UTF_8);
            ByteBuffer request = ByteBuffer.allocate(4 + text.length)
                    .put((byte) (action.equals("start") ? START : action.equals("close") ? CLOSE : COMMAND)).putShort(session);
            if (action.equals("start")) request.put((byte) 0);
            else if (service == 9 && action.equals("command")) request.put(Byte.parseByte(op.attributeValue("kind", "0")));
            request.put(text);
            byte[] answer = device.session().request(service, Arrays.copyOf(request.array(), request.position()))
                    .get(30, TimeUnit.SECONDS);
            String out = new String(answer, 3, answer.length - 3, UTF_8);
            if (answer[0] == START_REPLY) reply.addAttribute("status", String.valueOf(answer[3]));
            else if (answer[0] == CLOSE) reply.addAttribute("closed", out);
            else if (answer[0] != CLOSE_REPLY) reply.setText(out);
            return reply;
        });
        for (int service : new int[] { 5, 8, 9 }) {
            server.onServiceRequest(service, (session, payload) -> {
                if (payload[0] != CLOSE) return null;
                short id = ByteBuffer.wrap(payload, 1, 2).getShort();
                String reason = new String(payload, 3, payload.length - 3, UTF_8);
                closedByDevice.put(session.record().id + "/" + id, reason);
                CloudServer.print("CLI session " + id + " of " + session.record().id + " closed by the device: " + reason);
                return new byte[] { CLOSE_REPLY, payload[1], payload[2] };
            });
        }
    }
}
