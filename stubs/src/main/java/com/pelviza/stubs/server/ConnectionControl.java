// Stand-in cloud server: connection-control requests (disconnect, reboot) sent to devices.
package com.pelviza.stubs.server;

import org.dom4j.DocumentHelper;

/** Registers the SCI operations {@code <disconnect/>} and {@code <reboot/>}. */
class ConnectionControl {
    static void register(CloudServer server) {
        server.onSci("disconnect", (device, op) -> {
            device.session().disconnect();
            CloudServer.print("disconnect sent to " + device.id);
            return DocumentHelper.createElement("disconnect");
        });
        server.onSci("reboot", (device, op) -> {
            device.session().reboot();
            CloudServer.print("reboot sent to " + device.id);
            return DocumentHelper.createElement("reboot");
        });
    }
}
