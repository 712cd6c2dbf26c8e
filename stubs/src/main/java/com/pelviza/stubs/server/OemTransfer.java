// Stand-in for the OEM cloud services: the eSIM transfer into an IoT Suite account.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Answers {@code POST /ws/iotsuite/esim/transfer} {@code {"iccid"|"eid", "token"}}: moves the eSIM
 * with that ICCID or EID to the account of the IoT Suite token; 401 for a token that is not live,
 * 404 for an unknown eSIM.
 */
class OemTransfer {
    static void register(CloudServer server, IotSuite iotSuite) {
        server.web().route("/ws/iotsuite/esim/transfer", ex -> {
            JsonNode request = Exchange.JSON.readTree(ex.body());
            String account = iotSuite.account(request.path("token").asText(null));
            String iccid = request.path("iccid").asText(null);
            IotSuite.Esim esim = iotSuite.esim(iccid, request.path("eid").asText(null));
            if (account == null) {
                ex.json(401, Map.of("message", "Invalid token"));
            } else if (esim == null) {
                ex.json(404, Map.of("message", "No such eSIM: " + (iccid != null ? iccid : request.path("eid").asText())));
            } else {
                esim.account = account;
                CloudServer.print("eSIM " + esim.eid + " transferred to account " + account);
                ex.json(200, esim.json());
            }
        });
    }
}
