// Stand-in cloud server: /ws/v1/firmware, the versions of the firmware folder, and /ws/v1/firmware_updates.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@code GET /ws/v1/firmware/inventory?vendor_id=..&type=..} lists the versions the firmware folder
 * holds for that vendor ID and type, each as {@code {"firmware_version":..}}.
 * {@code POST /ws/v1/firmware_updates/inventory {"targets":{"devices":[..]},"version":..,"wait_for_reconnect":..}}
 * sends the file of the version to target 0 of each device (see {@link Firmware}) and answers one
 * {@code {"id":..}} per device, or {@code {"error":..}} when the device is not connected or the
 * folder lacks the version; with wait_for_reconnect the device is then disconnected, and the update
 * ends when it has connected again. {@code GET /inventory/{device id}} gives the device's latest
 * update, {@code {id, status, error_message}} with status active, successful or failed, and
 * {@code GET /progress/{id}} its progress, {@code {"progress":[{"status":percent,"message":..}]}}.
 */
class FirmwareUpdates {
    private static final int RECONNECT_TIMEOUT = 60;

    /** One firmware update of a device: the file sent, then the wait for the device to come back. */
    static class Update {
        final long id;
        final Firmware.Status transfer;
        volatile String status = "active", message, error;
        /** The session the device had when it was disconnected, while the update waits for a new one. */
        volatile DeviceSession reconnecting;
        final CompletableFuture<Update> done = new CompletableFuture<>();

        Update(long id, Firmware.Status transfer) {
            this.id = id;
            this.transfer = transfer;
            message = "Sending firmware " + transfer.version;
        }

        synchronized void end(String error) {
            if (!status.equals("active")) return;
            this.error = error;
            status = error == null ? "successful" : "failed";
            message = error == null ? "Firmware " + transfer.version + " installed" : error;
            CloudServer.print("firmware update " + id + " of " + transfer.deviceId + ": " + status + " " + message);
            done.complete(this);
        }
    }

    private final CloudServer server;
    private final Firmware firmware;
    private final Map<Long, Update> updates = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private FirmwareUpdates(CloudServer server) {
        this.server = server;
        firmware = new Firmware(server);
    }

    static FirmwareUpdates register(CloudServer server) {
        FirmwareUpdates updates = new FirmwareUpdates(server);
        server.web().route("/ws/v1/firmware/inventory", ex -> DevicesInventory.page(ex, updates.firmware
                .versions((int) Long.parseLong(ex.query().get("vendor_id")), ex.query().get("type")).stream()
                .map(v -> Map.of("firmware_version", v)).toList()));
        server.web().route("/ws/v1/firmware_updates/", updates::handle);
        server.onDeviceChange(device -> updates.updates.values().forEach(u -> {
            if (u.reconnecting != null && u.transfer.deviceId.equals(device.id) && device.connected && device.session != u.reconnecting) u.end(null);
        }));
        return updates;
    }

    private void handle(Exchange ex) throws Exception {
        String path = ex.method() + " " + ex.path().substring("/ws/v1/firmware_updates".length());
        Update update;
        if (path.equals("POST /inventory")) {
            JsonNode request = Exchange.JSON.readTree(ex.body());
            List<ObjectNode> items = new ArrayList<>();
            for (JsonNode id : request.path("targets").path("devices")) {
                items.add(start(id.asText(), request.path("version").asText(), request.path("wait_for_reconnect").asBoolean()));
            }
            DevicesInventory.page(ex, items);
        } else if (path.startsWith("GET /inventory/") && (update = updates.values().stream()
                .filter(u -> u.transfer.deviceId.equals(DeviceRecord.canonical(path.substring(15))))
                .max(Comparator.comparingLong(u -> u.id)).orElse(null)) != null) {
            ex.json(200, Exchange.JSON.createObjectNode().put("id", update.id).put("status", update.status).put("error_message", update.error));
        } else if (path.startsWith("GET /progress/") && (update = updates.get(Long.parseLong(path.substring(14)))) != null) {
            ex.json(200, Map.of("progress", List.of(Map.of("status", update.transfer.percent, "message", update.message))));
        } else {
            ex.reply(404, "text/plain", "No such resource: " + ex.path());
        }
    }

    private ObjectNode start(String id, String version, boolean waitForReconnect) throws IOException {
        DeviceRecord device = server.device(id);
        ObjectNode item = Exchange.JSON.createObjectNode();
        if (device == null || !device.connected) {
            return item.put("error", "Device " + id + " is not connected");
        }
        List<String> versions = firmware.versions(device.vendorId, device.type);
        if (!versions.contains(version)) {
            return item.put("error", "No firmware " + version + " for the device; versions for the device: " + versions);
        }
        return item.put("id", update(device, version, waitForReconnect).id);
    }

    /**
     * Starts sending the file of the version to the device's target 0; with waitForReconnect the
     * device is disconnected afterwards and the update ends when it has connected again.
     */
    Update update(DeviceRecord device, String version, boolean waitForReconnect) {
        Update update = new Update(ids.incrementAndGet(), firmware.update(device, 0, version));
        updates.put(update.id, update);
        update.transfer.done.thenAccept(transfer -> {
            if (transfer.reason != null || !waitForReconnect) {
                update.end(transfer.reason);
                return;
            }
            update.message = "Waiting for the device to reconnect";
            update.reconnecting = device.session;
            update.reconnecting.disconnect();
            CompletableFuture.delayedExecutor(RECONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .execute(() -> update.end("The device did not reconnect in " + RECONNECT_TIMEOUT + " s"));
        });
        return update;
    }
}
