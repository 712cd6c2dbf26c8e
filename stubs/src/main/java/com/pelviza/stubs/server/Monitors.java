// Stand-in cloud server: /ws/v1/monitors, push monitors that deliver DeviceCore changes over TCP.
package com.pelviza.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * POST {@code /ws/v1/monitors/inventory} {@code {"type":"tcp","topic":"[operation=CUD]DeviceCore"}}
 * (the operation filter optional) creates a monitor, answering its id and the TCP port of the
 * pushes, up to {@code monitors.limit} monitors; GET pages them ({@code id, port, monTopic,
 * monTransportType, monStatus} ACTIVE while connected, matched by {@link Query}); DELETE
 * {@code /{id}} removes one. A client connects to the port and writes {@code {"id":n}} and a line
 * break; from then on each change of a device (see {@link CloudServer#onDeviceChange}) comes as a
 * line {@code {"operation":"CREATE|UPDATE|DELETE","topic":"DeviceCore","resource":{..}}}: CREATE
 * for a device the server had not seen, DELETE for one the inventory forgot.
 */
class Monitors {
    private final CloudServer server;
    private final ServerSocket pushes;
    private final Map<Long, Monitor> monitors = new ConcurrentSkipListMap<>();
    private final Set<String> known = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextId = new AtomicLong();

    private class Monitor {
        final long id = nextId.incrementAndGet();
        final String user;
        final String topic;
        volatile Socket socket;

        Monitor(String user, String topic) {
            this.user = user;
            this.topic = topic;
        }

        Map<String, Object> json() {
            return Map.of("id", id, "port", pushes.getLocalPort(), "monTopic", topic, "monTransportType", "tcp",
                    "monStatus", socket == null ? "INACTIVE" : "ACTIVE");
        }

        synchronized void push(String operation, Map<String, Object> resource) {
            String filter = topic.startsWith("[operation=") ? topic.substring(11, topic.indexOf(']')) : "CUD";
            if (socket == null || !filter.contains(operation.substring(0, 1))) return;
            try {
                socket.getOutputStream().write((Exchange.JSON.writeValueAsString(Map.of("operation", operation,
                        "topic", "DeviceCore", "resource", resource)) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignore) {
                // Closed already.
            }
            socket = null;
        }
    }

    private Monitors(CloudServer server) throws IOException {
        this.server = server;
        pushes = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    static void register(CloudServer server) throws IOException {
        Monitors m = new Monitors(server);
        server.web().route("/ws/v1/monitors/inventory", m::handle);
        server.onDeviceChange(m::changed);
        server.onStop(m::stop);
        Thread accept = new Thread(m::accept, "monitor-pushes");
        accept.setDaemon(true);
        accept.start();
    }

    private void handle(Exchange ex) throws Exception {
        String id = ex.path().replaceFirst("^/ws/v1/monitors/inventory/?", "");
        if (ex.method().equals("POST")) {
            if (monitors.size() >= server.intSetting("monitors.limit")) {
                ex.json(400, Map.of("error_message", "The account has reached its limit of " + monitors.size() + " monitors"));
                return;
            }
            Monitor monitor = new Monitor(ex.user(), Exchange.JSON.readTree(ex.body()).path("topic").asText());
            monitors.put(monitor.id, monitor);
            ex.json(201, monitor.json());
        } else if (ex.method().equals("DELETE")) {
            Monitor monitor = monitors.remove(Long.parseLong(id));
            if (monitor != null) monitor.close();
            ex.reply(monitor == null ? 404 : 200, "text/plain", "");
        } else {
            List<Map<String, Object>> all = monitors.values().stream().map(Monitor::json).collect(Collectors.toList());
            DevicesInventory.page(ex, all.stream().filter(Query.parse(ex.query().get("query"))).collect(Collectors.toList()));
        }
    }

    @SuppressWarnings("unchecked")
    private void changed(DeviceRecord device) {
        String operation = server.devices().get(device.id) != device ? "DELETE" : known.add(device.id) ? "CREATE" : "UPDATE";
        if (operation.equals("DELETE")) known.remove(device.id);
        Map<String, Object> json = DevicesInventory.json(server, device);
        Map<String, Boolean> capabilities = (Map<String, Boolean>) json.get("capabilities");
        double[] location = device.location;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("devConnectwareId", device.id);
        fields.put("dpConnectionStatus", device.connected ? 1 : 0);
        fields.put("dvVendorId", json.get("vendor_id"));
        fields.put("dpDeviceType", device.type);
        fields.put("dpName", device.name);
        fields.put("dpFirmwareLevelDesc", json.get("firmware_version"));
        fields.put("dpCapabilities", (capabilities.get("sm_udp_enabled") ? 1 << 13 : 0)
                | (capabilities.get("cli_service_available") ? 1 << 17 : 0));
        fields.put("dpMapLat", location == null ? null : location[0]);
        fields.put("dpMapLong", location == null ? null : location[1]);
        String group = json.get("group").equals("") ? "" : json.get("group") + "/";
        for (Monitor monitor : monitors.values()) {
            // Only the group path differs between monitors: it starts with the monitor's account.
            Map<String, Object> resource = new LinkedHashMap<>(fields);
            resource.put("grpPath", "/" + monitor.user + "/" + group);
            monitor.push(operation, resource);
        }
    }

    /** Takes each push connection: its first line names the monitor; the monitor ends when it closes. */
    private void accept() {
        while (!pushes.isClosed()) {
            try {
                Socket socket = pushes.accept();
                new Thread(() -> serve(socket), "monitor-push").start();
            } catch (IOException e) {
                // Closed by stop().
            }
        }
    }

    private void serve(Socket socket) {
        Monitor monitor = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            monitor = monitors.get(Exchange.JSON.readTree(in.readLine()).path("id").asLong());
            if (monitor == null) return;
            synchronized (monitor) {
                monitor.close();
                monitor.socket = socket;
            }
            while (in.read() >= 0) {
                // The client writes nothing more; the read ends when it disconnects.
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable or ended.
        } finally {
            if (monitor != null && monitor.socket == socket) monitor.close();
            try {
                socket.close();
            } catch (IOException ignore) {
                // Closed already.
            }
        }
    }

    private void stop() {
        try {
            pushes.close();
        } catch (IOException ignore) {
            // Closed already.
        }
        monitors.values().forEach(Monitor::close);
    }
}
