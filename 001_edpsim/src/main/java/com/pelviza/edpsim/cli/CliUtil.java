package com.pelviza.edpsim.cli;

import java.nio.ByteBuffer;

/**
 * Builds the messages of the CLI services (messaging services 5 basic, 8 executable and
 * 9 extensible). Every message is the payload of one messaging facility transaction; numbers are
 * big-endian, {@code SSSS} is an unsigned 16-bit session ID chosen by the server and text is UTF-8
 * without a terminator.
 *
 * <pre>
 * Capabilities, device to server at discovery:
 *   basic, executable:  00 MM           MM = maximum open sessions (0-255)
 *   extensible:         00 MM FF        FF bit 0 = executables supported,
 *                                          bit 1 = read-only values supported
 * Start a session, server request and device reply:
 *   01 SSSS TT                          TT = terminal mode, only 00 (line mode) is supported
 *   02 SSSS RR                          RR = 00 success, 01 general error (session ID already
 *                                         open, mode missing), 02 maximum sessions reached,
 *                                         03 unsupported terminal mode
 * Run a command line, server request and device reply:
 *   03 SSSS line                        basic and executable services
 *   03 SSSS KK line                     extensible service; KK = 00 command line, 01 run an
 *                                         executable, 02 read a read-only value
 *   04 SSSS output                      the command's output
 *   05 SSSS reason                      instead of 04 when the session is not open
 * Close a session, either side's request and the other side's reply:
 *   05 SSSS reason                      reason may be empty
 *   06 SSSS                             the device answers the server's close with this; the
 *                                         server may answer the device's, and the device ignores it
 * </pre>
 * Other or shorter messages get no reply.
 */
public final class CliUtil {

    public static final int CAPABILITIES = 0x00;
    public static final int START = 0x01;
    public static final int START_REPLY = 0x02;
    public static final int COMMAND = 0x03;
    public static final int COMMAND_REPLY = 0x04;
    public static final int CLOSE = 0x05;
    public static final int CLOSE_REPLY = 0x06;

    /** The only terminal mode: one command line in, its whole output back. */
    public static final int LINE_MODE = 0x00;

    /** Start statuses, as the cloud add-on's CliStartStatus numbers them. */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_GENERAL_ERROR = 1;
    public static final int STATUS_NO_SESSIONS_AVAILABLE = 2;
    public static final int STATUS_UNSUPPORTED_TERMINAL_MODE = 3;

    private CliUtil() {
    }

    public static byte[] createCapabilitiesMessage(int maxSessions) {
        return new byte[] { CAPABILITIES, (byte) maxSessions };
    }

    public static byte[] createExtensibleCapabilitiesMessage(int maxSessions, boolean supportsExecutable, boolean supportsReadOnly) {
        return new byte[] { CAPABILITIES, (byte) maxSessions,
                (byte) ((supportsExecutable ? 0x01 : 0) | (supportsReadOnly ? 0x02 : 0)) };
    }

    /**
     * Builds a session message: the opcode, the session ID, then the data as given.
     */
    public static byte[] createSessionMessage(int opcode, short sessionId, byte[] data) {
        return ByteBuffer.allocate(3 + data.length).put((byte) opcode).putShort(sessionId).put(data).array();
    }
}
