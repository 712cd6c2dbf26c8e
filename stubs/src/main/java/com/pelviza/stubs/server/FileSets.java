// Stand-in cloud server: /ws/v1/files, files that callers store in named filesets.
package com.pelviza.stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code PUT /ws/v1/files/inventory/{fileset}/{name}} stores the body and answers
 * {@code {"fileset":..,"name":..}}; {@code DELETE} removes the file, 404 when there is none.
 */
class FileSets {
    private static final String INVENTORY = "/ws/v1/files/inventory/";

    static void register(CloudServer server) {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        server.web().route(INVENTORY, ex -> {
            String path = ex.path().substring(INVENTORY.length());
            int slash = path.indexOf('/');
            if (ex.method().equals("PUT")) {
                files.put(path, ex.bytes());
                CloudServer.print("file " + path + " stored (" + ex.bytes().length + " bytes)");
                ex.json(200, Map.of("fileset", path.substring(0, slash), "name", path.substring(slash + 1)));
            } else if (ex.method().equals("DELETE") && files.remove(path) != null) {
                CloudServer.print("file " + path + " deleted");
                ex.reply(200, "text/plain", "");
            } else {
                ex.reply(404, "text/plain", "No such file: " + path);
            }
        });
    }
}
