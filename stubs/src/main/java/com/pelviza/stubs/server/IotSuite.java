// Stand-in for the IoT Suite API (api.<host>): login tokens, eSIMs and products.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * {@code POST /auth/token} gives a token to the user of the setting {@code iotsuite.user}
 * (user:password:account ID), 401 to anyone else; {@code POST /auth/revoke-token} ends it. The
 * /v3/ calls need a live token (Bearer, 401 otherwise) and act on the eSIMs of the token's account:
 * {@code GET /v3/esims} by enabled-profile ICCID with X-Total-Count, {@code PUT
 * /v3/esims/{eid}/unsuspend} (status active), {@code PUT /v3/esims/{eid}/subscribe} (records the
 * product, status pending; a second one is a 500 "Asset already subscribed: {eid}"), and {@code GET
 * /v3/products} by carriers and IMSI type. eSIMs come from the settings {@code esim.<EID>=<account
 * ID>:<ICCID>:<status>:<IMSI type>:<carrier IDs>}, products from {@code product.<ID>=<carrier
 * IDs>:<IMSI type>}, carrier IDs separated by commas.
 */
public class IotSuite {

    /** One eSIM and its enabled profile. */
    static class Esim {
        final String eid;
        final String iccid;
        final String imsisType;
        final List<String> carriers;
        volatile String account;
        volatile String status;
        volatile String product;

        Esim(String eid, String[] fields) {
            this.eid = eid;
            account = fields[0];
            iccid = fields[1];
            status = fields[2];
            imsisType = fields[3];
            carriers = Arrays.asList(fields[4].split(","));
        }

        Map<String, Object> json() {
            Map<String, Object> carrierMap = new LinkedHashMap<>();
            carriers.forEach(c -> carrierMap.put(c, Map.of("_id", c)));
            return Map.of("eid", eid, "enabledProfile",
                    Map.of("iccid", iccid, "status", status, "imsisType", imsisType, "carriers", carrierMap));
        }
    }

    private final CloudServer server;
    /** Live tokens and the account of each. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Esim> esims = new ConcurrentHashMap<>();

    IotSuite(CloudServer server) {
        this.server = server;
        server.settings("esim.").forEach((eid, line) -> esims.put(eid, new Esim(eid, line.split(":"))));
    }

    static IotSuite register(CloudServer server) {
        IotSuite iotSuite = new IotSuite(server);
        server.web().route("/auth/", iotSuite::auth);
        server.web().route("/v3/", iotSuite::v3);
        return iotSuite;
    }

    /** The account of a live token, or null. */
    String account(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The eSIM with this ICCID or, when the ICCID is null, this EID; null when there is none. */
    Esim esim(String iccid, String eid) {
        for (Esim esim : esims.values()) {
            if (iccid != null ? esim.iccid.equals(iccid) : esim.eid.equals(eid)) return esim;
        }
        return null;
    }

    private void auth(Exchange ex) throws Exception {
        if (ex.path().equals("/auth/token")) {
            JsonNode login = Exchange.JSON.readTree(ex.body());
            String[] user = server.setting("iotsuite.user").split(":", 3);
            if (!user[0].equals(login.path("username").asText()) || !user[1].equals(login.path("password").asText())) {
                ex.json(401, Map.of("message", "Invalid username or password"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user[2]);
            CloudServer.print("IoT Suite token for " + user[0]);
            ex.json(200, Map.of("token", token, "user",
                    Map.of("username", user[0], "permissions", List.of(Map.of("accountId", user[2])))));
        } else if (ex.path().equals("/auth/revoke-token") && account(bearer(ex)) != null) {
            tokens.remove(bearer(ex));
            CloudServer.print("IoT Suite token revoked");
            ex.json(200, Map.of());
        } else {
            ex.json(401, Map.of("message", "Invalid token"));
        }
    }

    private synchronized void v3(Exchange ex) throws Exception {
        String account = account(bearer(ex));
        if (account == null) {
            ex.json(401, Map.of("message", "Invalid token"));
            return;
        }
        String[] path = ex.path().split("/");
        if (ex.method().equals("GET") && ex.path().equals("/v3/esims")) {
            List<Object> found = new ArrayList<>();
            for (Esim esim : esims.values()) {
                if (esim.account.equals(account) && esim.iccid.equals(ex.query().get("enabledProfileIccid"))) found.add(esim.json());
            }
            ex.header("X-Total-Count", String.valueOf(found.size()));
            ex.json(200, found);
        } else if (ex.method().equals("GET") && ex.path().equals("/v3/products")) {
            List<Object> found = new ArrayList<>();
            server.settings("product.").forEach((id, line) -> {
                String[] product = line.split(":");
                if (Arrays.stream(product[0].split(",")).sorted().collect(Collectors.joining(",")).equals(ex.query().get("carriers"))
                        && product[1].equals(ex.query().get("imsisType"))) {
                    found.add(Map.of("_id", id, "carriers", product[0].split(","), "imsisType", product[1]));
                }
            });
            ex.json(200, found);
        } else if (ex.method().equals("PUT") && path.length == 5 && path[2].equals("esims") && esims.containsKey(path[3])
                && esims.get(path[3]).account.equals(account) && path[4].matches("unsuspend|subscribe")) {
            Esim esim = esims.get(path[3]);
            if (path[4].equals("unsuspend")) {
                esim.status = "active";
            } else if (esim.product != null) {
                CloudServer.print("eSIM " + esim.eid + " subscribe refused: already subscribed to " + esim.product);
                ex.json(500, Map.of("message", "Asset already subscribed: " + esim.eid));
                return;
            } else {
                esim.product = Exchange.JSON.readTree(ex.body()).path("subscription").path("productId").asText();
                esim.status = "pending";
            }
            CloudServer.print("eSIM " + esim.eid + " " + path[4] + ": " + esim.status
                    + (esim.product == null ? "" : ", product " + esim.product));
            ex.json(200, esim.json());
        } else {
            ex.json(404, Map.of("message", "No such resource: " + ex.path()));
        }
    }

    private static String bearer(Exchange ex) {
        String auth = ex.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }
}
