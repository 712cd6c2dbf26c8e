// Stand-in cloud server: the DeviceCore and DeviceMetaData web services.
package com.pelviza.stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Answers {@code GET /ws/DeviceCore?condition=..} with {@code <result><DeviceCore>} and the
 * {@link #fields} of each device that matches, and {@code GET /ws/DeviceMetaData?condition=..}
 * with {@code <result><DeviceMetaData><dmName>..</dmName><dmData>..</dmData>} for each
 * descriptor of the first connected device that matches, gathered from it with query_descriptor
 * and listed shortest name first. A condition is {@code name='text'} or {@code name=number}
 * terms joined by "and"; DeviceMetaData's dmDeviceType and dmVersion are the device's
 * dpDeviceType and dpFirmwareLevel, and a name a device lacks matches ''.
 */
class DeviceCore {
    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(\\S+))");
    private static final Map<String, String> META_NAMES = Map.of("dmDeviceType", "dpDeviceType", "dmVersion", "dpFirmwareLevel");

    static void register(CloudServer server) {
        server.web().route("/ws/DeviceCore", ex -> {
            Element result = DocumentHelper.createElement("result");
            for (DeviceRecord device : matching(ex, name -> name)) {
                Element core = result.addElement("DeviceCore");
                fields(device).forEach((name, value) -> core.addElement(name).setText(value));
            }
            ex.reply(200, "text/xml", result.asXML());
        });
        server.web().route("/ws/DeviceMetaData", ex -> {
            Element result = DocumentHelper.createElement("result");
            List<DeviceRecord> devices = matching(ex, name -> META_NAMES.getOrDefault(name, name));
            devices.removeIf(device -> !device.connected);
            if (!devices.isEmpty()) {
                descriptors(devices.get(0)).forEach((name, descriptor) -> {
                    Element meta = result.addElement("DeviceMetaData");
                    meta.addElement("dmName").setText(name);
                    meta.addElement("dmData").setText(descriptor.asXML());
                });
            }
            ex.reply(200, "text/xml", result.asXML());
        });
    }

    /** What the server knows of a device, by DeviceCore field name. */
    static Map<String, String> fields(DeviceRecord device) {
        String firmware;
        synchronized (device) {
            firmware = device.firmwareTargets.getOrDefault(0, "0.0.0.0");
        }
        long level = 0;
        for (String part : firmware.split("\\.")) {
            level = level << 8 | Integer.parseInt(part);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("devConnectwareId", device.id);
        fields.put("dvVendorId", Integer.toUnsignedString(device.vendorId == null ? 0 : device.vendorId));
        fields.put("dpDeviceType", device.type);
        fields.put("dpFirmwareLevel", String.valueOf(level));
        fields.put("dpFirmwareLevelDesc", firmware);
        return fields;
    }

    /** The devices whose fields, named through fieldName, match every term of the condition. */
    private static List<DeviceRecord> matching(Exchange ex, UnaryOperator<String> fieldName) {
        Map<String, String> terms = new LinkedHashMap<>();
        Matcher m = TERM.matcher(ex.query().getOrDefault("condition", ""));
        while (m.find()) {
            terms.put(fieldName.apply(m.group(1)), m.group(2) != null ? m.group(2) : m.group(3));
        }
        List<DeviceRecord> found = new ArrayList<>();
        for (DeviceRecord device : ex.server().devices().values()) {
            Map<String, String> fields = fields(device);
            if (terms.entrySet().stream().allMatch(t -> t.getValue().equals(fields.getOrDefault(t.getKey(), "")))) {
                found.add(device);
            }
        }
        return found;
    }

    /** The device's root descriptor ("descriptor") and those it marks dscr_avail ("descriptor/name"). */
    private static Map<String, Element> descriptors(DeviceRecord device) throws Exception {
        Map<String, Element> found = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(s -> s));
        Element root = (Element) Rci.query(device, "<query_descriptor/>").selectSingleNode("query_descriptor/descriptor");
        if (root == null) return found;
        found.put("descriptor", root);
        StringBuilder commands = new StringBuilder();
        for (Node name : root.selectNodes("descriptor[@dscr_avail='true']/@element")) {
            commands.append("<query_descriptor><").append(name.getText()).append("/></query_descriptor>");
        }
        for (Node d : Rci.query(device, commands.toString()).selectNodes("query_descriptor/descriptor")) {
            found.put("descriptor/" + ((Element) d).attributeValue("element"), (Element) d);
        }
        return found;
    }
}
