// Stand-in cloud server: the files devices upload through their data service, and their read-back.
package com.pelviza.stubs.server;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers a device's data service put ({@code 00 len name count params data}; parameter 0 is the
 * content type, 2 append, the others a one-byte flag) with {@code 01 00} (success) and keeps the
 * file, appended to the old one when asked. {@code GET /ws/FileData/<device id>/<file name>}
 * returns it with its content type.
 */
class DeviceUploads {
    private record Upload(String type, byte[] data) {
    }

    static void register(CloudServer server) {
        Map<String, Upload> files = new ConcurrentHashMap<>();
        server.onServiceRequest(1, (session, payload) -> {
            if (payload[0] != 0x00) return null;
            ByteBuffer in = ByteBuffer.wrap(payload, 1, payload.length - 1);
            String path = "/ws/FileData/" + session.record().id + "/" + text(in);
            String type = null;
            boolean append = false;
            for (int count = in.get(); count > 0; count--) {
                int id = in.get();
                if (id == 0) type = text(in);
                else append |= in.get() == 1 && id == 2;
            }
            byte[] data = Arrays.copyOfRange(payload, in.position(), payload.length);
            Upload old = files.get(path);
            if (append && old != null) {
                data = ByteBuffer.allocate(old.data.length + data.length).put(old.data).put(data).array();
            }
            files.put(path, new Upload(type, data));
            CloudServer.print("upload from " + session.record().id + ": " + path + " (" + data.length + " bytes)");
            return new byte[] { 0x01, 0x00 };
        });
        server.web().route("/ws/FileData/", ex -> {
            Upload file = files.get(ex.path());
            if (file == null) ex.reply(404, "text/plain", "No such file: " + ex.path());
            else ex.reply(200, file.type, file.data);
        });
    }

    private static String text(ByteBuffer in) {
        byte[] bytes = new byte[in.get() & 0xFF];
        in.get(bytes);
        return new String(bytes, UTF_8);
    }
}
