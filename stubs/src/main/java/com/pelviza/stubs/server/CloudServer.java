// Stand-in for the cloud server: the EDP side devices connect to and the HTTPS web services.
package com.pelviza.stubs.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.dom4j.Element;

/**
 * The stand-in cloud server. Settings come from stubs/cloudserver.properties (or the file named
 * by -Dcloudserver.settings), each overridable with -D; all state is kept in memory.
 */
public class CloudServer {

    /** Answers a device-initiated messaging request; null sends no response. */
    public interface ServiceHandler {
        byte[] request(DeviceSession session, byte[] payload) throws Exception;
    }

    /** Runs one operation of an SCI send_message against one device, returning its reply. */
    public interface SciOperation {
        Element run(DeviceRecord device, Element operation) throws Exception;
    }

    private final Properties settings = new Properties();
    private final Map<String, DeviceRecord> devices = new ConcurrentHashMap<>();
    private final Map<Integer, ServiceHandler> serviceHandlers = new ConcurrentHashMap<>();
    private final Map<String, SciOperation> sciOperations = new ConcurrentHashMap<>();
    private final List<Consumer<DeviceRecord>> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> stopListeners = new CopyOnWriteArrayList<>();
    private EdpServer edpServer;
    private WebServer webServer;

    public CloudServer(Properties overrides) throws IOException {
        String file = overrides.getProperty("cloudserver.settings", "stubs/cloudserver.properties");
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        settings.putAll(overrides);
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    /** The settings whose keys start with the prefix, by the rest of their keys. */
    public Map<String, String> settings(String prefix) {
        Map<String, String> found = new TreeMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) found.put(key.substring(prefix.length()), settings.getProperty(key));
        }
        return found;
    }

    public int intSetting(String key) {
        return Integer.parseInt(setting(key));
    }

    /** The rights of the account with this user and password, or null when there is none. */
    public String accountRights(String user, String password) {
        for (String account : setting("accounts").split(",")) {
            String[] parts = account.trim().split(":", 3);
            if (parts[0].equals(user) && parts[1].equals(password)) {
                return parts[2];
            }
        }
        return null;
    }

    public CloudServer start() throws Exception {
        edpServer = new EdpServer(this);
        webServer = new WebServer(this);
        webServer.route("/ws/sci", new SciHandler(this));
        webServer.route("/ws/v1/users", new UsersHandler(this));
        ConnectionControl.register(this);
        Firmware.register(this);
        Rci.register(this);
        RciCache.register(this);
        DeviceCore.register(this);
        FileSystem.register(this);
        DataServiceRequests.register(this);
        DeviceUploads.register(this);
        Cli.register(this);
        SmKey.register(this);
        DevicesInventory.register(this);
        Monitors.register(this);
        IotSuite iotSuite = IotSuite.register(this);
        OemTransfer.register(this, iotSuite);
        Automations.register(this, FirmwareUpdates.register(this));
        Configs.register(this);
        FileSets.register(this);
        edpServer.start();
        webServer.start();
        return this;
    }

    public void stop() {
        stopListeners.forEach(Runnable::run);
        if (webServer != null) webServer.stop();
        if (edpServer != null) edpServer.stop();
    }

    public Map<String, DeviceRecord> devices() {
        return devices;
    }

    /** The record of the device with the given ID, in any of its written forms, or null. */
    public DeviceRecord device(String id) {
        return devices.get(DeviceRecord.canonical(id));
    }

    public WebServer web() {
        return webServer;
    }

    public EdpServer edp() {
        return edpServer;
    }

    public void onServiceRequest(int serviceId, ServiceHandler handler) {
        serviceHandlers.put(serviceId, handler);
    }

    ServiceHandler serviceHandler(int serviceId) {
        return serviceHandlers.get(serviceId);
    }

    /** Called whenever a device connects, disconnects or changes. */
    public void onDeviceChange(Consumer<DeviceRecord> listener) {
        deviceListeners.add(listener);
    }

    public void deviceChanged(DeviceRecord device) {
        deviceListeners.forEach(l -> l.accept(device));
    }

    /** Called when the server stops. */
    public void onStop(Runnable listener) {
        stopListeners.add(listener);
    }

    public void onSci(String operation, SciOperation handler) {
        sciOperations.put(operation, handler);
    }

    SciOperation sciOperation(String operation) {
        return sciOperations.get(operation);
    }

    /** Prints a line of the server's record, as the devices and callers change it. */
    public static void print(String line) {
        System.out.println("[cloud] " + line);
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(System.getProperties()).start();
        print("EDP on ports " + server.setting("edp.port") + " and " + server.setting("edp.ssl.port")
                + " (TLS), HTTPS on port " + server.setting("https.port"));
    }
}
