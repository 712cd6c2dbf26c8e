// Stand-in cloud server: the SCI file_system operation, run through a device's file system service.
package com.pelviza.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Registers {@code <file_system><commands>..</commands></file_system>} with the commands
 * {@code <ls path=".." hash="none|any|crc32|md5|sha-512|sha3-512"/>},
 * {@code <get_file path=".." offset=".." length=".."/>},
 * {@code <put_file path=".." offset="0" truncate="true" readable="true" writable="true"><data>base64</data></put_file>}
 * and {@code <rm path=".."/>}. They go to service 6 when the device advertised the
 * permission-aware file system, otherwise to service 2. Each command answers in an element of
 * its name: ls with {@code <file path last_modified size hash/>} and {@code <dir path last_modified/>}
 * entries (plus readable and writable from service 6), get_file with {@code <data>base64</data>};
 * a device error as {@code <error id="device's code"><desc>device's hint</desc></error>}. An
 * operation for a device without either service, or with a command or hash not listed here, is
 * refused before any command is sent.
 */
class FileSystem {
    private static final List<String> COMMANDS = Arrays.asList("get_file", "put_file", "ls", "rm");
    private static final List<String> HASHES = Arrays.asList("none", "any", "crc32", "md5", "sha-512", "sha3-512");

    static void register(CloudServer server) {
        server.onSci("file_system", (device, op) -> {
            boolean permissions = device.services.contains(6);
            if (!permissions && !device.services.contains(2))
                throw new IllegalStateException("Device has no file system service");
            List<byte[]> requests = new ArrayList<>();
            for (Object o : op.element("commands").elements()) requests.add(request((Element) o));
            Element reply = DocumentHelper.createElement("file_system");
            Element commands = reply.addElement("commands");
            for (Object o : op.element("commands").elements()) {
                Element command = (Element) o;
                byte[] answer = device.session().request(permissions ? 6 : 2, requests.remove(0))
                        .get(30, TimeUnit.SECONDS);
                answer(commands.addElement(command.getName()).addAttribute("path", command.attributeValue("path")),
                        ByteBuffer.wrap(answer), permissions);
            }
            return reply;
        });
    }

    private static byte[] request(Element command) throws IOException {
        if (!COMMANDS.contains(command.getName()))
            throw new IllegalArgumentException("Unknown file system command: " + command.getName());
        String hash = command.attributeValue("hash", "none");
        if (!HASHES.contains(hash)) throw new IllegalArgumentException("Unknown hash: " + hash);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(COMMANDS.indexOf(command.getName()) * 2 + 1);
        out.write(command.attributeValue("path").getBytes(ISO_8859_1));
        out.writeByte(0);
        switch (command.getName()) {
            case "get_file":
                out.writeInt((int) Long.parseLong(command.attributeValue("offset", "0")));
                out.writeInt((int) Long.parseLong(command.attributeValue("length", "4294967295")));
                break;
            case "put_file":
                out.writeByte((flag(command, "truncate") ? 1 : 0) | (flag(command, "readable") ? 4 : 0)
                        | (flag(command, "writable") ? 8 : 0));
                out.writeInt((int) Long.parseLong(command.attributeValue("offset", "0")));
                out.write(Base64.getMimeDecoder().decode(command.elementText("data")));
                break;
            case "ls":
                out.writeByte(HASHES.indexOf(hash));
        }
        return bytes.toByteArray();
    }

    private static boolean flag(Element command, String name) {
        return Boolean.parseBoolean(command.attributeValue(name, "true"));
    }

    private static void answer(Element out, ByteBuffer in, boolean permissions) {
        int opcode = in.get() & 0xFF;
        if (opcode == 0xC8) {
            int code = in.get() & 0xFF;
            byte[] hint = new byte[in.get() & 0xFF];
            in.get(hint);
            SciHandler.error(out, code, new String(hint, ISO_8859_1));
        } else if (opcode == 0x02) {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            out.addElement("data").setText(Base64.getEncoder().encodeToString(data));
        } else if (opcode == 0x06) {
            out.addAttribute("hash", HASHES.get(in.get()));
            byte[] hash = new byte[in.get() & 0xFF];
            while (in.hasRemaining()) {
                int start = in.position();
                while (in.get() != 0) {
                }
                String path = new String(in.array(), start, in.position() - 1 - start, ISO_8859_1);
                int flags = in.get();
                Element entry = out.addElement((flags & 1) != 0 ? "dir" : "file").addAttribute("path", path)
                        .addAttribute("last_modified", Integer.toUnsignedString(in.getInt()));
                if ((flags & 1) == 0) {
                    entry.addAttribute("size", (flags & 2) != 0 ? Long.toUnsignedString(in.getLong())
                            : Integer.toUnsignedString(in.getInt()));
                    in.get(hash);
                    if (hash.length > 0) entry.addAttribute("hash", HexFormat.of().formatHex(hash));
                }
                if (permissions) {
                    entry.addAttribute("readable", String.valueOf((flags & 4) != 0))
                            .addAttribute("writable", String.valueOf((flags & 8) != 0));
                }
            }
        }
    }
}
