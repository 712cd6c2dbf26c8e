// Stand-in cloud server: /ws/v1/automations, automations and their runs against devices.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Automations {@code {id, name, description, steps:[{type, allow_offline, parameters}]}} under
 * /inventory: listed by query, added (400 when the name is taken), and deleted with their runs.
 * {@code POST /runs/inventory {"automation_name":..,"targets":{"devices":[..]}}} starts a run
 * {@code {id, name, automation_id, targets, status}}, listed by query under /runs/inventory. A run
 * is active while it runs the steps against each device in turn, waiting for the device whenever
 * it is not connected and for the runs before it on the device; then it is successful, or failed
 * at the first step that fails, or canceled when its automation is deleted. Steps:
 * sm_request_connect (the device is connected), rci (parameter payload, an rci_request for the
 * device), firmware_update (parameters version and wait_for_reconnect, see
 * {@link FirmwareUpdates}) and disconnect (done when the device has disconnected).
 */
class Automations implements WebServer.Handler {
    private static final String PATH = "/ws/v1/automations";

    private final CloudServer server;
    private final FirmwareUpdates firmwareUpdates;
    private final Inventory automations = new Inventory(), runs = new Inventory();
    /** Per device ID, held by the run whose steps run on the device, so that runs take turns. */
    private final Map<String, Object> running = new ConcurrentHashMap<>();

    private Automations(CloudServer server, FirmwareUpdates firmwareUpdates) {
        this.server = server;
        this.firmwareUpdates = firmwareUpdates;
    }

    static void register(CloudServer server, FirmwareUpdates firmwareUpdates) {
        Automations automations = new Automations(server, firmwareUpdates);
        server.web().route(PATH, automations);
        server.onDeviceChange(device -> automations.wake());
    }

    private synchronized void wake() {
        notifyAll();
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        String path = ex.method() + " " + ex.path().substring(PATH.length()), query = ex.query().get("query");
        ObjectNode item;
        if (path.equals("GET /inventory")) {
            DevicesInventory.page(ex, automations.query(query));
        } else if (path.equals("POST /inventory")) {
            item = (ObjectNode) Exchange.JSON.readTree(ex.body());
            if (!automations.query("name='" + item.path("name").asText() + "'").isEmpty()) {
                ex.json(400, Map.of("error_message", "An automation named " + item.path("name").asText() + " already exists"));
            } else {
                ex.json(200, automations.add(item));
            }
        } else if (path.startsWith("DELETE /inventory/") && (item = automations.remove(Long.parseLong(path.substring(18)))) != null) {
            for (ObjectNode run : runs.query("automation_id='" + item.get("id").asLong() + "'")) {
                runs.remove(run.get("id").asLong()).put("status", "canceled");
            }
            wake();
            CloudServer.print("automation " + item.get("name").asText() + " deleted with its runs");
            ex.reply(200, "text/plain", "");
        } else if (path.equals("POST /runs/inventory")) {
            JsonNode request = Exchange.JSON.readTree(ex.body());
            List<ObjectNode> named = automations.query("name='" + request.path("automation_name").asText() + "'");
            if (named.isEmpty()) {
                ex.json(404, Map.of("error_message", "No automation named " + request.path("automation_name").asText()));
                return;
            }
            ObjectNode run = runs.add(Exchange.JSON.createObjectNode().put("name", named.get(0).get("name").asText())
                    .put("automation_id", named.get(0).get("id").asLong()).put("status", "active"));
            run.set("targets", request.path("targets"));
            Thread thread = new Thread(() -> run(run, named.get(0)), "automation-run-" + run.get("id"));
            thread.setDaemon(true);
            thread.start();
            ex.json(200, run);
        } else if (path.equals("GET /runs/inventory")) {
            DevicesInventory.page(ex, runs.query(query));
        } else {
            ex.reply(404, "text/plain", "No such resource: " + ex.path());
        }
    }

    private void run(ObjectNode run, JsonNode automation) {
        String error = null;
        try {
            for (JsonNode target : run.path("targets").path("devices")) {
                synchronized (running.computeIfAbsent(DeviceRecord.canonical(target.asText()), id -> new Object())) {
                    for (JsonNode step : automation.path("steps")) {
                        DeviceRecord device = connected(run, target.asText());
                        if (device == null) return;
                        step(run, device, step);
                    }
                }
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
        run.put("status", error == null ? "successful" : "failed").put("error_message", error);
        CloudServer.print("automation run " + run.get("id") + " of " + run.get("name").asText() + ": " + run.get("status").asText()
                + (error == null ? "" : " " + error));
    }

    /** Waits until the device is connected; null when the run has ended meanwhile. */
    private synchronized DeviceRecord connected(ObjectNode run, String id) throws InterruptedException {
        while (run.get("status").asText().equals("active")) {
            DeviceRecord device = server.device(id);
            if (device != null && device.connected) return device;
            wait();
        }
        return null;
    }

    private void step(ObjectNode run, DeviceRecord device, JsonNode step) throws Exception {
        JsonNode parameters = step.path("parameters");
        String type = step.path("type").asText(), result = "";
        switch (type) {
            case "sm_request_connect":
                break;
            case "rci":
                result = ": " + Rci.rci(device, parameters.path("payload").asText());
                break;
            case "firmware_update":
                FirmwareUpdates.Update update = firmwareUpdates.update(device, parameters.path("version").asText(),
                        parameters.path("wait_for_reconnect").asBoolean()).done.get();
                if (update.error != null) throw new IllegalStateException(update.error);
                break;
            case "disconnect":
                DeviceSession session = device.session();
                session.disconnect();
                synchronized (this) {
                    while (device.connected && device.session == session) wait();
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported step " + type);
        }
        CloudServer.print("automation run " + run.get("id") + " step " + type + " on " + device.id + result);
    }
}
