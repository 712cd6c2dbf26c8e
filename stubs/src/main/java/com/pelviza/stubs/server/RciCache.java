// Stand-in cloud server: the server's cache of what devices answered to RCI requests.
package com.pelviza.stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wraps the SCI operation {@code <rci_request>} of {@link Rci}: keeps each device's last answer
 * to each query command (query_setting, query_state or query_descriptor as the request wrote it,
 * with its groups) and answers from these when the send_message says {@code cache="true"}
 * (asking the device when one is missing) or {@code cache="only"} (an error then). A set_setting
 * the device accepts drops its cached query_setting answers.
 */
class RciCache {
    private final Map<String, Map<String, Element>> answers = new ConcurrentHashMap<>();

    static void register(CloudServer server) {
        RciCache cache = new RciCache();
        CloudServer.SciOperation rci = server.sciOperation("rci_request");
        server.onSci("rci_request", (device, request) -> cache.run(rci, device, request));
    }

    private Element run(CloudServer.SciOperation rci, DeviceRecord device, Element request) throws Exception {
        String mode = request.attributeValue("cache", "false");
        request.addAttribute("cache", null);
        Map<String, Element> known = answers.computeIfAbsent(device.id, id -> new ConcurrentHashMap<>());
        Element reply = DocumentHelper.createElement("rci_reply").addAttribute("version", "1.1");
        for (Element command : request.elements()) {
            Element answer = mode.equals("false") ? null : known.get(command.asXML());
            if (answer == null && mode.equals("only")) throw new IllegalStateException("Not in the cache: " + command.asXML());
            if (answer == null) return ask(rci, device, request, known);
            reply.add(answer.createCopy());
        }
        return reply;
    }

    private static Element ask(CloudServer.SciOperation rci, DeviceRecord device, Element request, Map<String, Element> known)
            throws Exception {
        Element reply = rci.run(device, request);
        List<Element> commands = request.elements(), results = reply.elements();
        for (int i = 0; i < Math.min(commands.size(), results.size()); i++) {
            if (results.get(i).selectSingleNode(".//error") != null) continue;
            if (commands.get(i).getName().startsWith("query_")) known.put(commands.get(i).asXML(), results.get(i).createCopy());
            if (commands.get(i).getName().equals("set_setting")) known.keySet().removeIf(key -> key.startsWith("<query_setting"));
        }
        return reply;
    }
}
