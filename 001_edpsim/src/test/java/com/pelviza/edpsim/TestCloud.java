package com.pelviza.edpsim;

import com.pelviza.stubs.server.CloudServer;
import com.pelviza.stubs.server.DeviceRecord;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Starts the stand-in cloud server in-process on free ports, for the tests. */
public class TestCloud {
    public CloudServer server;
    private final Properties settings;
    public final int edpPort;
    public final int sslPort;
    public final int httpsPort;

    public TestCloud() throws Exception {
        this(new Properties());
    }

    public TestCloud(Properties settings) throws Exception {
        edpPort = freePort();
        sslPort = freePort();
        httpsPort = freePort();
        settings.setProperty("edp.port", String.valueOf(edpPort));
        settings.setProperty("edp.ssl.port", String.valueOf(sslPort));
        settings.setProperty("https.port", String.valueOf(httpsPort));
        this.settings = settings;
        server = new CloudServer(settings).start();
    }

    /** Stops the server and starts a new one, with no records, on the same ports. */
    public void restart() throws Exception {
        server.stop();
        server = new CloudServer(settings).start();
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public DeviceRecord device(String id) {
        return server.device(id);
    }

    /** Waits up to the timeout for the condition. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** Sends a request to the stand-in's web services as the settings' admin; returns the body. */
    public String http(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + httpsPort + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Sends one SCI operation in a send_message to the device; returns the SCI reply. */
    public String sci(String deviceId, String operation) throws Exception {
        return http("POST", "/ws/sci", "<sci_request version=\"1.0\"><send_message><targets><device id=\""
                + deviceId + "\"/></targets>" + operation + "</send_message></sci_request>");
    }

    public void stop() {
        server.stop();
    }
}
