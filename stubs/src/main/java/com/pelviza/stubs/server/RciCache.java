// Stand-in cloud server: the server's cache of what devices answered to RCI requests.
package com.pelviza.stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wraps the SCI operation {@code <rci_request>} of {@link Rci}: keeps each device's last answer
 * to each query command (query_setting, query_state or query_descriptor, as the request wrote
 * it) and the last value of each group and field of its settings and state, and answers from
 * these when the send_message says {@code cache="true"} (asking the device when one is missing)
 * or {@code cache="only"} (an error then): a command asked before gets the same answer, one that
 * names groups (and fields) the last values of these. A set_setting drops what is kept of the
 * device's settings.
 */
class RciCache {
    private final Map<String, Map<String, Element>> answers = new ConcurrentHashMap<>();
    private final Map<String, DeviceSession> gathered = new ConcurrentHashMap<>();

    static void register(CloudServer server) {
        RciCache cache = new RciCache();
        CloudServer.SciOperation rci = server.sciOperation("rci_request");
        server.onSci("rci_request", (device, request) -> cache.run(rci, device, request));
        // As the cloud does, the descriptors of a device that answers RCI are gathered once it
        // connects, so that cache-only descriptor requests find them.
        server.onDeviceChange(device -> {
            DeviceSession session = device.session;
            if (!device.connected || session == null || cache.gathered.put(device.id, session) == session
                    || !(device.services.contains(Rci.SERVICE_RCI) || device.facilities.contains(DeviceSession.FACILITY_RCI))) {
                return;
            }
            CompletableFuture.runAsync(() -> {
                try {
                    ask(rci, device, DocumentHelper.parseText("<rci_request version=\"1.1\"><query_descriptor><query_state/></query_descriptor>"
                            + "<query_descriptor><query_setting/></query_descriptor></rci_request>").getRootElement(),
                            cache.answers.computeIfAbsent(device.id, id -> new ConcurrentHashMap<>()));
                } catch (Exception e) {
                    CloudServer.print("descriptors of " + device.id + " not gathered: " + e.getMessage());
                }
            });
        });
    }

    private Element run(CloudServer.SciOperation rci, DeviceRecord device, Element request) throws Exception {
        String mode = request.attributeValue("cache", "false");
        request.addAttribute("cache", null);
        Map<String, Element> known = answers.computeIfAbsent(device.id, id -> new ConcurrentHashMap<>());
        Element reply = DocumentHelper.createElement("rci_reply").addAttribute("version", "1.1");
        for (Element command : request.elements()) {
            Element answer = mode.equals("false") ? null : cached(known, command);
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
            String name = commands.get(i).getName();
            if (name.equals("set_setting")) known.keySet().removeIf(key -> key.matches("<?query_setting.*"));
            if (!name.startsWith("query_") || results.get(i).selectSingleNode(".//error") != null) continue;
            known.put(commands.get(i).asXML(), results.get(i).createCopy());
            if (!name.equals("query_descriptor")) {
                Element groups = known.computeIfAbsent(name, DocumentHelper::createElement);
                for (Element group : results.get(i).elements()) {
                    Element last = groups.element(group.getName()) != null ? groups.element(group.getName()) : groups.addElement(group.getName());
                    for (Element field : group.elements()) {
                        if (last.element(field.getName()) != null) last.remove(last.element(field.getName()));
                        last.add(field.createCopy());
                    }
                }
            }
        }
        return reply;
    }

    /** The answer kept for the command, or null. */
    private static Element cached(Map<String, Element> known, Element command) {
        Element groups = known.get(command.getName());
        if (known.containsKey(command.asXML()) || groups == null || command.elements().isEmpty()) return known.get(command.asXML());
        Element answer = DocumentHelper.createElement(command.getName());
        for (Element group : command.elements()) {
            Element last = groups.element(group.getName());
            if (last == null) return null;
            Element copy = answer.addElement(group.getName());
            for (Element field : last.elements()) {
                if (group.elements().isEmpty() || group.element(field.getName()) != null) copy.add(field.createCopy());
            }
        }
        return answer;
    }
}
