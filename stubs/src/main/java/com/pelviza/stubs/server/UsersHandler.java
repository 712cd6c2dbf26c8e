// Stand-in cloud server: /ws/v1/users, the users of the accounts in the settings.
package com.pelviza.stubs.server;

import java.util.Map;

/**
 * Answers {@code GET /ws/v1/users/inventory/{username}} with {@code {"username":..,"rights":..}}
 * of that account, 404 for a user the settings lack. The web server has checked the caller's
 * credentials already (401, 403).
 */
class UsersHandler implements WebServer.Handler {
    private static final String INVENTORY = "/ws/v1/users/inventory/";

    private final CloudServer server;

    UsersHandler(CloudServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        String name = ex.path().startsWith(INVENTORY) ? ex.path().substring(INVENTORY.length()) : "";
        if (ex.method().equals("GET")) {
            for (String account : server.setting("accounts").split(",")) {
                String[] parts = account.trim().split(":", 3);
                if (parts[0].equals(name)) {
                    ex.json(200, Map.of("username", parts[0], "rights", parts[2]));
                    return;
                }
            }
        }
        ex.reply(404, "text/plain", "No such user: " + name);
    }
}
