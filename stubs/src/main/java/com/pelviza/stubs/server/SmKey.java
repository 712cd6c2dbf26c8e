// Stand-in cloud server: SM encryption key distribution to devices (service 7).
package com.pelviza.stubs.server;

import com.pelviza.commons.DeviceID;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Registers the stand-in SCI operation {@code <sm_key>hex key</sm_key>}: sends {@code 01 key} to
 * the device's service 7. The device's {@code 02 tag} answers {@code <sm_key tag="hex" valid=".."/>},
 * valid when the tag is the AES-GCM tag of nothing under the key, with the device ID's 16 bytes as
 * authenticated data and as nonce the EDP transport (3) and request 0 XORed with bytes 4-15 of
 * the device ID. The device's {@code 03 text} answers {@code <sm_key><error id="3">text</error></sm_key>}
 * (a text that names the code when the device sent none). A device without service 7 is refused.
 */
class SmKey {

    static void register(CloudServer server) {
        server.onSci("sm_key", (device, op) -> {
            if (!device.services.contains(7)) throw new IllegalStateException("Device has no SM key service (7)");
            byte[] key = HexFormat.of().parseHex(op.getTextTrim());
            byte[] request = new byte[key.length + 1];
            request[0] = 0x01;
            System.arraycopy(key, 0, request, 1, key.length);
            byte[] answer = device.session().request(7, request).get(30, TimeUnit.SECONDS);
            Element reply = DocumentHelper.createElement("sm_key");
            byte[] rest = Arrays.copyOfRange(answer, 1, answer.length);
            if (answer[0] == 0x02) {
                reply.addAttribute("tag", HexFormat.of().formatHex(rest))
                        .addAttribute("valid", String.valueOf(Arrays.equals(rest, tag(device.id, key))));
            } else {
                String text = new String(rest, ISO_8859_1);
                reply.addElement("error").addAttribute("id", String.valueOf(answer[0]))
                        .setText(text.isEmpty() ? "Device refused the key (error " + answer[0] + ")" : text);
            }
            CloudServer.print("SM key sent to " + device.id + ": " + reply.asXML());
            return reply;
        });
    }

    private static byte[] tag(String deviceId, byte[] key) throws Exception {
        byte[] id = DeviceID.from(deviceId).getBytes();
        byte[] nonce = new byte[12];
        nonce[0] = 3;
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] ^= id[i + 4];
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(id);
        return cipher.doFinal();
    }
}
