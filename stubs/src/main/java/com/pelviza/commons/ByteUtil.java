// Stand-in for the maker's commons library: zlib compression (standard and 9-bit window) of
// messaging and RCI payloads, and hex text of byte arrays.
package com.pelviza.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jboss.netty.util.internal.jzlib.JZlib;
import org.jboss.netty.util.internal.jzlib.ZStream;

/**
 * Byte array helpers. The 9-bit window variants use the jzlib copy that ships inside Netty 3,
 * since java.util.zip cannot set the window size.
 */
public final class ByteUtil {

    private static final int WINDOW_BITS_9 = 9;
    private static final int BUFFER_SIZE = 4096;

    private ByteUtil() {
    }

    /** Compresses to a zlib stream (default level, 15-bit window). */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
            byte[] buf = new byte[BUFFER_SIZE];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Decompresses a zlib stream.
     *
     * @throws DataFormatException if the data is not a complete zlib stream
     */
    public static byte[] decompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
            byte[] buf = new byte[BUFFER_SIZE];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete zlib stream");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    /** Compresses to a zlib stream with a 9-bit (512-byte) window. */
    public static byte[] compressWith9WindowBits(byte[] data) throws IOException {
        ZStream z = new ZStream();
        check(z, z.deflateInit(JZlib.Z_DEFAULT_COMPRESSION, WINDOW_BITS_9, JZlib.W_ZLIB));
        try {
            z.next_in = data;
            z.next_in_index = 0;
            z.avail_in = data.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
            byte[] buf = new byte[BUFFER_SIZE];
            int err;
            do {
                z.next_out = buf;
                z.next_out_index = 0;
                z.avail_out = buf.length;
                err = z.deflate(JZlib.Z_FINISH);
                if (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END) {
                    check(z, err);
                }
                out.write(buf, 0, buf.length - z.avail_out);
            } while (err != JZlib.Z_STREAM_END);
            return out.toByteArray();
        } finally {
            z.deflateEnd();
        }
    }

    /**
     * Decompresses a zlib stream made with a window of at most 9 bits.
     *
     * @throws IOException if the data is not a complete zlib stream of that kind
     */
    public static byte[] decompressWith9WindowBits(byte[] data) throws IOException {
        ZStream z = new ZStream();
        check(z, z.inflateInit(WINDOW_BITS_9, JZlib.W_ZLIB));
        try {
            z.next_in = data;
            z.next_in_index = 0;
            z.avail_in = data.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
            byte[] buf = new byte[BUFFER_SIZE];
            int err;
            do {
                z.next_out = buf;
                z.next_out_index = 0;
                z.avail_out = buf.length;
                err = z.inflate(JZlib.Z_NO_FLUSH);
                if (err == JZlib.Z_BUF_ERROR) {
                    throw new IOException("Incomplete zlib stream");
                }
                if (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END) {
                    check(z, err);
                }
                out.write(buf, 0, buf.length - z.avail_out);
            } while (err != JZlib.Z_STREAM_END);
            return out.toByteArray();
        } finally {
            z.inflateEnd();
        }
    }

    private static void check(ZStream z, int err) throws IOException {
        if (err != JZlib.Z_OK) {
            throw new IOException("zlib error " + err + (z.msg != null ? ": " + z.msg : ""));
        }
    }

    /**
     * Parses hex text ("0a1B..", two digits a byte, either case) into bytes.
     *
     * @throws IllegalArgumentException if the text has an odd length or a non-hex character
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /** Writes bytes as lower-case hex text, two digits a byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
