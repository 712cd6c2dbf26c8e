// Stand-in cloud server: /ws/v1/configs, configurations that scan devices against an XBee profile.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configurations {@code {id, name, enabled, vendor_id, type, groups, xbee_profile, scan_frequency,
 * remediate}}: {@code GET /inventory?query=..} lists them, {@code POST /inventory} adds one (400
 * when another enabled one has the same vendor ID, type and groups), {@code PUT /inventory/{id}}
 * changes the fields given, and {@code POST /scan {"devices":[..]}} scans each device against the
 * enabled configuration of its vendor ID, type and group (the group the devices inventory gives
 * the device), recorded in the configuration's "scanned_devices". A blank group is the root
 * group, "/".
 */
class Configs implements WebServer.Handler {
    private static final String PATH = "/ws/v1/configs";

    private final CloudServer server;
    private final Inventory configs = new Inventory();

    private Configs(CloudServer server) {
        this.server = server;
    }

    static void register(CloudServer server) {
        server.web().route(PATH, new Configs(server));
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        String path = ex.method() + " " + ex.path().substring(PATH.length());
        ObjectNode item;
        if (path.equals("GET /inventory")) {
            DevicesInventory.page(ex, configs.query(ex.query().get("query")));
        } else if (path.equals("POST /inventory")) {
            create(ex, (ObjectNode) Exchange.JSON.readTree(ex.body()));
        } else if (path.startsWith("PUT /inventory/") && (item = configs.get(Long.parseLong(path.substring(15)))) != null) {
            ex.json(200, item.setAll((ObjectNode) Exchange.JSON.readTree(ex.body())));
            CloudServer.print("config " + item);
        } else if (path.equals("POST /scan")) {
            List<ObjectNode> results = new ArrayList<>();
            Exchange.JSON.readTree(ex.body()).path("devices").forEach(id -> results.add(scan(id.asText())));
            DevicesInventory.page(ex, results);
        } else {
            ex.reply(404, "text/plain", "No such resource: " + ex.path());
        }
    }

    private void create(Exchange ex, ObjectNode config) throws Exception {
        ArrayNode groups = Exchange.JSON.createArrayNode();
        config.path("groups").forEach(g -> groups.add(g.isNull() || g.asText().isBlank() ? "/" : g.asText()));
        config.set("groups", groups);
        for (ObjectNode other : configs.query("enabled='true'")) {
            if (config.path("enabled").asBoolean() && key(other).equals(key(config))) {
                ex.json(400, Map.of("error_message", "An enabled config for " + key(config) + " already exists: " + other.get("name").asText()));
                return;
            }
        }
        ex.json(200, configs.add(config));
        CloudServer.print("config " + config);
    }

    private static String key(JsonNode config) {
        return "vendor ID " + config.path("vendor_id").asText() + ", type '" + config.path("type").asText() + "' and groups " + config.path("groups");
    }

    private ObjectNode scan(String id) {
        DeviceRecord device = server.device(id);
        ObjectNode result = Exchange.JSON.createObjectNode().put("device_id", id);
        String group = device == null ? "" : DevicesInventory.group(server, device.id);
        List<ObjectNode> matching = device == null ? List.of() : configs.query(String.format(
                "enabled='true' and vendor_id='%d' and type='%s' and groups='%s'",
                Integer.toUnsignedLong(device.vendorId == null ? 0 : device.vendorId), device.type, group.isBlank() ? "/" : group));
        if (matching.isEmpty()) {
            return result.put("error_message", "No enabled config for device " + id);
        }
        matching.get(0).withArray("scanned_devices").add(id);
        CloudServer.print("scan of " + id + " against config " + matching.get(0).get("name").asText()
                + " (profile " + matching.get(0).path("xbee_profile").asText() + ")");
        return result.put("config_id", matching.get(0).get("id").asLong());
    }
}
