// Stand-in cloud server: /ws/v1/devices and /ws/v1/groups, the account's devices and device groups.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Answers {@code /ws/v1/devices/inventory}: GET pages the devices that match {@code query} (see
 * {@link Query}) in ID order; GET, PUT and DELETE {@code /{id}} read a device, change its name,
 * geoposition or capabilities.sm_udp_enabled, and forget it; POST registers {@code {"id":..}},
 * answering a page whose item is the new device, an item without id when the device is
 * registered already, or one with error_message. A device's group comes from the setting
 * {@code groups} ({@code <device ID>:<path>,...}), else it is the root group "";
 * {@code /ws/v1/groups/inventory} pages these groups, their parents and the root.
 */
class DevicesInventory {
    private static final String DEVICES = "/ws/v1/devices/inventory";

    static void register(CloudServer server) {
        server.web().route(DEVICES, ex -> devices(server, ex));
        server.web().route("/ws/v1/groups/inventory", ex -> {
            Set<String> paths = new TreeSet<>(List.of(""));
            for (String path : groups(server).values()) {
                for (; !path.isEmpty(); path = path.substring(0, Math.max(path.lastIndexOf('/'), 0))) paths.add(path);
            }
            page(ex, paths.stream().map(path -> Map.of("path", path)).collect(Collectors.toList()));
        });
    }

    private static void devices(CloudServer server, Exchange ex) throws Exception {
        String id = ex.path().substring(DEVICES.length()).replaceFirst("^/", "");
        if (ex.method().equals("POST")) {
            page(ex, List.of(register(server, Exchange.JSON.readTree(ex.body()).path("id").asText())));
        } else if (id.isEmpty()) {
            page(ex, server.devices().values().stream().sorted(Comparator.comparing(d -> d.id))
                    .map(d -> json(server, d)).filter(Query.parse(ex.query().get("query"))).collect(Collectors.toList()));
        } else if (server.device(id) == null) {
            ex.json(404, Map.of("error_message", "Device not found: " + id));
        } else {
            DeviceRecord device = server.device(id);
            if (ex.method().equals("PUT")) {
                update(device, Exchange.JSON.readTree(ex.body()));
            } else if (ex.method().equals("DELETE")) {
                server.devices().remove(device.id);
            }
            if (!ex.method().equals("GET")) {
                CloudServer.print(ex.method() + " " + device.id + " " + ex.body());
                server.deviceChanged(device);
            }
            ex.json(200, json(server, device));
        }
    }

    private static Map<String, Object> register(CloudServer server, String id) {
        DeviceRecord device;
        try {
            device = new DeviceRecord(DeviceRecord.canonical(id));
        } catch (IllegalArgumentException e) {
            return Map.of("error_message", e.getMessage());
        }
        if (server.devices().putIfAbsent(device.id, device) != null) return Map.of();
        CloudServer.print("registered: " + device.id);
        server.deviceChanged(device);
        return json(server, device);
    }

    private static void update(DeviceRecord device, JsonNode body) {
        if (body.has("name")) device.name = body.get("name").asText();
        JsonNode coordinates = body.path("geoposition").path("coordinates");
        if (body.has("geoposition")) {
            device.location = coordinates.size() == 2 ? new double[] {coordinates.get(1).asDouble(), coordinates.get(0).asDouble()} : null;
        }
        JsonNode smUdp = body.path("capabilities").path("sm_udp_enabled");
        if (smUdp.isBoolean()) device.smUdp = smUdp.asBoolean();
    }

    /** The device as the inventory shows it; firmware_version is that of target 0. */
    static Map<String, Object> json(CloudServer server, DeviceRecord device) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", device.id);
        json.put("vendor_id", device.vendorId == null ? null : Integer.toUnsignedLong(device.vendorId));
        json.put("type", device.type);
        json.put("name", device.name);
        json.put("connection_status", device.connected ? "connected" : "disconnected");
        synchronized (device) {
            json.put("firmware_version", device.firmwareTargets.getOrDefault(0, "0.0.0.0"));
        }
        json.put("group", group(server, device.id));
        double[] location = device.location;
        if (location != null) json.put("geoposition", Map.of("type", "Point", "coordinates", List.of(location[1], location[0])));
        json.put("capabilities", Map.of("sm_udp_enabled", device.smUdp,
                "cli_service_available", device.services.contains(5) || device.services.contains(8) || device.services.contains(9)));
        return json;
    }

    /** A device's group path, from the settings: "" for the root group. */
    static String group(CloudServer server, String deviceId) {
        return groups(server).getOrDefault(deviceId, "");
    }

    /** Device ID to group path, from the settings. */
    private static Map<String, String> groups(CloudServer server) {
        Map<String, String> groups = new HashMap<>();
        for (String entry : server.setting("groups").split(",")) {
            String[] parts = entry.trim().split(":", 2);
            if (parts.length == 2) groups.put(DeviceRecord.canonical(parts[0]), parts[1].trim());
        }
        return groups;
    }

    /**
     * Answers the page of the items that starts at {@code cursor} (an index, 0 when absent),
     * {@code size} items long or the setting {@code page.size}.
     */
    static void page(Exchange ex, List<?> items) throws IOException {
        int from = Integer.parseInt(ex.query().getOrDefault("cursor", "0"));
        int to = Math.min(items.size(), from + Integer.parseInt(ex.query().getOrDefault("size", ex.server().setting("page.size"))));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("count", items.size());
        page.put("size", to - from);
        if (to < items.size()) page.put("cursor", String.valueOf(to));
        page.put("list", items.subList(from, to));
        ex.json(200, page);
    }
}
