// Stand-in cloud server: firmware updates sent to devices through the firmware facility (0x0070).
package com.pelviza.stubs.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Sends the files of the folder named by the setting {@code firmware.folder} to devices through
 * their firmware facility: download request, binary blocks each acknowledged, download complete,
 * then an info request for the version the device reports. A file is named
 * {@code <vendor ID, 8 hex digits>_<device type>_<a.b.c.d>.bin}, with 00000000 for a device that
 * sends no vendor ID and '_' for each character of the type other than a letter, digit, '-' or '.'.
 * SCI operations: {@code <update_firmware target="0" version="a.b.c.d"/>} and
 * {@code <query_firmware_targets/>}.
 */
public class Firmware {
    private static final int BLOCK = 4096;
    private static final int TIMEOUT = 10;

    /** One firmware update of a device target: progress in percent, then the outcome. */
    public static class Status {
        public final String deviceId;
        public final int target;
        public final String version;
        public volatile int percent;
        /** Null while the update runs, then "successful" or "failed". */
        public volatile String outcome;
        /** Why the update failed, as the device or the stand-in gave it. */
        public volatile String reason;
        /** Completes when the outcome is known. */
        public final CompletableFuture<Status> done = new CompletableFuture<>();

        Status(String deviceId, int target, String version) {
            this.deviceId = deviceId;
            this.target = target;
            this.version = version;
        }

        @Override
        public String toString() {
            return "firmware update of " + deviceId + " target " + target + " to " + version + ": " + percent + "%"
                    + (outcome == null ? "" : " " + outcome) + (reason == null ? "" : ": " + reason);
        }
    }

    private final CloudServer server;

    public Firmware(CloudServer server) {
        this.server = server;
    }

    static void register(CloudServer server) {
        Firmware firmware = new Firmware(server);
        server.onSci("update_firmware", (device, op) -> {
            Status status = firmware.update(device, Integer.parseInt(op.attributeValue("target")),
                    op.attributeValue("version")).done.get();
            if (status.reason != null) throw new IllegalStateException(status.reason);
            return op.addAttribute("progress", String.valueOf(status.percent)).addAttribute("status", status.outcome);
        });
        server.onSci("query_firmware_targets", (device, op) -> {
            Integer[] targets;
            synchronized (device) {
                targets = device.firmwareTargets.keySet().toArray(new Integer[0]);
            }
            for (int target : targets) {
                op.add(firmware.info(device, target));
            }
            return op;
        });
    }

    /** The versions the folder holds for devices of this vendor ID and type. */
    public List<String> versions(Integer vendorId, String type) throws IOException {
        Pattern name = Pattern.compile(Pattern.quote(prefix(vendorId, type)) + "(\\d+\\.\\d+\\.\\d+\\.\\d+)\\.bin");
        try (Stream<Path> files = Files.list(Paths.get(server.setting("firmware.folder")))) {
            return files.map(f -> name.matcher(f.getFileName().toString())).filter(Matcher::matches)
                    .map(m -> m.group(1)).sorted().collect(Collectors.toList());
        }
    }

    private static String prefix(Integer vendorId, String type) {
        return String.format("%08X_", vendorId == null ? 0 : vendorId) + type.replaceAll("[^A-Za-z0-9.-]", "_") + "_";
    }

    /**
     * Starts sending the file of this version to the device's firmware target; the status, also
     * kept as the device record's firmwareUpdate, follows the progress and the outcome.
     */
    public Status update(DeviceRecord device, int target, String version) {
        Status status = new Status(device.id, target, version);
        device.firmwareUpdate = status;
        Thread thread = new Thread(() -> {
            try {
                send(device, status);
                status.outcome = "successful";
            } catch (Exception e) {
                status.outcome = "failed";
                status.reason = e.getMessage();
            }
            CloudServer.print(status.toString());
            status.done.complete(status);
        }, "firmware-update");
        thread.setDaemon(true);
        thread.start();
        return status;
    }

    private void send(DeviceRecord device, Status status) throws Exception {
        Path file = Paths.get(server.setting("firmware.folder"), prefix(device.vendorId, device.type) + status.version + ".bin");
        if (!Files.exists(file)) {
            throw new IOException("No firmware file " + file + "; versions for the device: "
                    + versions(device.vendorId, device.type));
        }
        byte[] image = Files.readAllBytes(file);
        byte target = (byte) status.target;
        byte[] version = new byte[4];
        String[] parts = status.version.split("\\.");
        for (int i = 0; i < 4; i++) {
            version[i] = (byte) Integer.parseInt(parts[i]);
        }
        byte[] description = file.getFileName().toString().getBytes(StandardCharsets.UTF_8);
        DeviceSession session = device.session();
        ByteBuffer reply = ask(session, 0x04, ByteBuffer.allocate(10 + description.length).put((byte) 0x03)
                .put(target).put(version).putInt(image.length).put(description));
        if (reply.get(2) != 0) {
            throw new IOException("Device denied the download to target " + status.target + " (status " + reply.get(2) + ")");
        }
        for (int offset = 0; offset < image.length; offset += BLOCK) {
            int length = Math.min(BLOCK, image.length - offset);
            reply = ask(session, 0x06, ByteBuffer.allocate(7 + length).put((byte) 0x05).put(target).put((byte) 1)
                    .putInt(offset).put(image, offset, length));
            if (reply.get(6) != 0) {
                throw new IOException("Device refused the block at offset " + offset + " (status " + reply.get(6) + ")");
            }
            int percent = (int) ((offset + length) * 100L / image.length);
            if (percent / 10 != status.percent / 10) CloudServer.print(device.id + " target " + target + ": " + percent + "%");
            status.percent = percent;
        }
        CRC32 checksum = new CRC32();
        checksum.update(image);
        reply = ask(session, 0x09, ByteBuffer.allocate(10).put((byte) 0x08).put(target).putInt(image.length)
                .putInt((int) checksum.getValue()));
        if (reply.get(10) != 0) {
            throw new IOException("Device failed the download (status " + reply.get(10) + ")");
        }
        status.percent = 100;
        String reported = info(device, status.target).attributeValue("version");
        if (!reported.equals(status.version)) {
            throw new IOException("Device reports version " + reported + " after the download");
        }
    }

    /** Asks the device for a firmware target's version, code size and name; records the version. */
    public Element info(DeviceRecord device, int target) throws Exception {
        ByteBuffer reply = ask(device.session(), 0x02, ByteBuffer.allocate(2).put((byte) 0x01).put((byte) target));
        String version = (reply.get(2) & 0xFF) + "." + (reply.get(3) & 0xFF) + "." + (reply.get(4) & 0xFF) + "." + (reply.get(5) & 0xFF);
        String name = new String(reply.array(), 10, reply.limit() - 10, StandardCharsets.UTF_8);
        synchronized (device) {
            device.firmwareTargets.put(target, version);
        }
        CloudServer.print(device.id + " target " + target + " reports version " + version + " '" + name + "'");
        return DocumentHelper.createElement("target").addAttribute("number", String.valueOf(target))
                .addAttribute("version", version).addAttribute("code_size", String.valueOf(reply.getInt(6)))
                .addAttribute("name", name);
    }

    /** Sends one firmware-facility message and waits for the device's answer with the given opcode. */
    private static ByteBuffer ask(DeviceSession session, int opcode, ByteBuffer request) throws Exception {
        CompletableFuture<byte[]> answer = new CompletableFuture<>();
        session.onFacility(DeviceSession.FACILITY_FIRMWARE, answer::complete);
        session.sendFacility(DeviceSession.FACILITY_FIRMWARE, request.array());
        byte[] reply = answer.completeOnTimeout(null, TIMEOUT, TimeUnit.SECONDS).get();
        if (reply == null) {
            throw new IOException("No answer from the device to firmware opcode " + request.get(0));
        }
        if (reply[0] != opcode) {
            throw new IOException("Device answered firmware opcode " + request.get(0) + " with opcode " + reply[0]);
        }
        return ByteBuffer.wrap(reply);
    }
}
