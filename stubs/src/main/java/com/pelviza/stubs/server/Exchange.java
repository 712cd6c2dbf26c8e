// Stand-in cloud server: one HTTPS request and its answer.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Wraps one request of the web server: its path, query, body and Basic-auth user. */
public class Exchange {
    public static final ObjectMapper JSON = new ObjectMapper();

    private final CloudServer server;
    private final HttpExchange http;
    private final Map<String, String> query = new LinkedHashMap<>();
    private String user;
    private String password;
    private byte[] body;
    private boolean replied;

    Exchange(CloudServer server, HttpExchange http) {
        this.server = server;
        this.http = http;
        String raw = http.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String auth = http.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            user = colon < 0 ? pair : pair.substring(0, colon);
            password = colon < 0 ? "" : pair.substring(colon + 1);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public CloudServer server() {
        return server;
    }

    public String method() {
        return http.getRequestMethod();
    }

    public String path() {
        return http.getRequestURI().getPath();
    }

    public Map<String, String> query() {
        return query;
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public String user() {
        return user;
    }

    String password() {
        return password;
    }

    public byte[] bytes() throws IOException {
        if (body == null) body = http.getRequestBody().readAllBytes();
        return body;
    }

    public String body() throws IOException {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    public void header(String name, String value) {
        http.getResponseHeaders().add(name, value);
    }

    public void reply(int status, String contentType, String body) {
        reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public void reply(int status, String contentType, byte[] body) {
        if (replied) return;
        replied = true;
        try (OutputStream out = http.getResponseBody()) {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            out.write(body);
        } catch (IOException e) {
            CloudServer.print("reply failed: " + e);
        }
    }

    public void json(int status, Object value) throws IOException {
        reply(status, "application/json", JSON.writeValueAsBytes(value));
    }
}
