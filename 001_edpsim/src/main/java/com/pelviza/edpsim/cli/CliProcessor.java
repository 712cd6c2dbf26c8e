package com.pelviza.edpsim.cli;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;
import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the CLI sessions of a simulated device: a small shell that knows {@code echo} and
 * {@code help}, or the {@link CliInterceptor}'s answer when one is set. The messages are described
 * in {@link CliUtil}.
 *
 */
public class CliProcessor {

    private static final Logger log = LoggerFactory.getLogger(CliProcessor.class);

    private final EdpDevice device;
    private final CliInterceptor cliInterceptor;
    private final int maxSessions;

    // Open session IDs. They end with a close from either side or when the device disconnects.
    private final Set<Short> sessions = new HashSet<>();

    // The writer of the last CLI service built with this processor; device-sent closes go out on it.
    private volatile ServiceMessageWriter serviceMsgWriter;

    /**
     * Constructor for the CliProcessor.
     *
     * @param device the device instance that owns this processor
     * @param cliInterceptor answers command lines first, may be null
     * @param maxSessions the number of sessions that may be open at once
     */
    protected CliProcessor(EdpDevice device, CliInterceptor cliInterceptor, int maxSessions) {
        this.device = device;
        this.cliInterceptor = cliInterceptor;
        this.maxSessions = maxSessions;
        // The server forgets its sessions when the connection drops, so the device does too.
        device.addDisconnectListener(d -> {
            synchronized (this) {
                sessions.clear();
            }
        });
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    public void setServiceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        this.serviceMsgWriter = serviceMsgWriter;
    }

    /**
     * Processes one CLI message from the server.
     *
     * @param payload the message
     * @param extensible true for the extensible service, whose command lines carry a kind byte
     *
     * @return the reply, or {@code null} when none is due.
     */
    public synchronized byte[] process(byte[] payload, boolean extensible) {
        if (payload.length < 3) {
            log.warn("{} received a CLI message of {} bytes", device, payload.length);
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(payload);
        int opcode = buf.get();
        short sessionId = buf.getShort();
        switch (opcode) {
            case CliUtil.START:
                int status;
                if (!buf.hasRemaining() || sessions.contains(sessionId)) {
                    status = CliUtil.STATUS_GENERAL_ERROR;
                } else if (buf.get() != CliUtil.LINE_MODE) {
                    status = CliUtil.STATUS_UNSUPPORTED_TERMINAL_MODE;
                } else if (sessions.size() >= maxSessions) {
                    status = CliUtil.STATUS_NO_SESSIONS_AVAILABLE;
                } else {
                    sessions.add(sessionId);
                    status = CliUtil.STATUS_SUCCESS;
                }
                return CliUtil.createSessionMessage(CliUtil.START_REPLY, sessionId, new byte[] { (byte) status });
            case CliUtil.COMMAND:
                if (!sessions.contains(sessionId)) {
                    return CliUtil.createSessionMessage(CliUtil.CLOSE, sessionId, "Session not open".getBytes(UTF_8));
                }
                // Every kind runs the same way; the service only advertises which it supports.
                if (extensible && buf.hasRemaining()) {
                    buf.get();
                }
                String line = new String(payload, buf.position(), buf.remaining(), UTF_8).trim();
                return CliUtil.createSessionMessage(CliUtil.COMMAND_REPLY, sessionId, execute(line).getBytes(UTF_8));
            case CliUtil.CLOSE:
                sessions.remove(sessionId);
                return CliUtil.createSessionMessage(CliUtil.CLOSE_REPLY, sessionId, new byte[0]);
            default:
                // The server's answer to a device-sent close, or an unknown message.
                return null;
        }
    }

    /**
     * Closes an open session and tells the server why. Does nothing for a session that is not open.
     *
     * @param sessionId the session ID
     * @param reason the explanation sent to the server
     */
    public void closeSession(short sessionId, String reason) {
        synchronized (this) {
            if (!sessions.remove(sessionId)) {
                return;
            }
        }
        byte[] msg = CliUtil.createSessionMessage(CliUtil.CLOSE, sessionId, Strings.nullToEmpty(reason).getBytes(UTF_8));
        serviceMsgWriter.sendRequest(msg, device.getChannel());
    }

    private String execute(String line) {
        if (cliInterceptor != null) {
            String output = cliInterceptor.process(device.getDeviceID(), line);
            if (output != null) {
                return output;
            }
        }
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "":
                return "";
            case "echo":
                return words.length > 1 ? words[1] : "";
            case "help":
                return "Commands: echo <text>, help";
            default:
                return "Unknown command: " + words[0];
        }
    }
}
