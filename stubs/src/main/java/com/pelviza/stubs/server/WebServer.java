// Stand-in cloud server: the HTTPS web services.
package com.pelviza.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

/**
 * The HTTPS side of the stand-in: routes each request to the handler registered for the longest
 * matching path prefix. Calls under /ws/ need Basic auth with an account of the settings: a wrong
 * user or password gives 401, an account with rights "none" 403.
 */
public class WebServer {

    public interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    private final CloudServer server;
    private final Map<String, Handler> routes = new ConcurrentSkipListMap<>((a, b) ->
            a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));
    private HttpsServer https;

    WebServer(CloudServer server) {
        this.server = server;
    }

    /** Registers the handler of every path that starts with the prefix. */
    public void route(String pathPrefix, Handler handler) {
        routes.put(pathPrefix, handler);
    }

    void start() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", server.intSetting("https.port")), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(EdpServer.sslContext(server)));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::dispatch);
        https.start();
    }

    void stop() {
        https.stop(0);
    }

    private void dispatch(HttpExchange http) {
        Exchange ex = new Exchange(server, http);
        try {
            String path = ex.path();
            if (path.startsWith("/ws/") && !path.startsWith("/ws/iotsuite/")) {
                String rights = server.accountRights(ex.user(), ex.password());
                if (rights == null) {
                    ex.reply(401, "text/plain", "Invalid user name or password");
                    return;
                }
                if (rights.equals("none")) {
                    ex.reply(403, "text/plain", "User " + ex.user() + " has no rights to this service");
                    return;
                }
            }
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(ex);
                    return;
                }
            }
            ex.reply(404, "text/plain", "No such resource: " + path);
        } catch (Exception e) {
            CloudServer.print(http.getRequestMethod() + " " + http.getRequestURI() + " failed: " + e);
            ex.reply(500, "text/plain", String.valueOf(e.getMessage()));
        }
    }
}
