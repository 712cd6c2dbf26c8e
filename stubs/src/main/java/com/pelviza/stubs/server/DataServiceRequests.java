// Stand-in cloud server: the SCI data_service operation, device requests to named targets.
package com.pelviza.stubs.server;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Registers {@code <data_service><requests><device_request target_name="..">payload</device_request>..</requests></data_service>}:
 * each request goes to the device's data service (service 1) as {@code 02 len target 00 payload};
 * the device's {@code 03 status answer} comes back as
 * {@code <device_request target_name=".." status="0">answer</device_request>} (status 1: not handled).
 */
class DataServiceRequests {

    static void register(CloudServer server) {
        server.onSci("data_service", (device, op) -> {
            Element reply = DocumentHelper.createElement("data_service");
            Element requests = reply.addElement("requests");
            for (Object o : op.element("requests").elements("device_request")) {
                Element request = (Element) o;
                String target = request.attributeValue("target_name");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] name = target.getBytes(UTF_8);
                out.write(0x02);
                out.write(name.length);
                out.writeBytes(name);
                out.write(0);
                out.writeBytes(request.getText().getBytes(UTF_8));
                byte[] answer = device.session().request(1, out.toByteArray()).get(30, TimeUnit.SECONDS);
                requests.addElement("device_request").addAttribute("target_name", target)
                        .addAttribute("status", String.valueOf(answer[1]))
                        .setText(new String(Arrays.copyOfRange(answer, 2, answer.length), UTF_8));
                CloudServer.print("data service request to " + target + " of " + device.id + ": status " + answer[1]);
            }
            return reply;
        });
    }
}
