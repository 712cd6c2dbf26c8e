// Stand-in cloud server: the server end of one device's EDP connection.
package com.pelviza.stubs.server;

import com.pelviza.commons.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * The server end of the EDP handshake, keep-alives, discovery and the facilities of one
 * connected device. Frames are {@code u16 type, u16 length, data}; payload frames carry
 * {@code 00, u16 facility, data} once the device is identified.
 */
public class DeviceSession extends SimpleChannelUpstreamHandler {
    public static final int FACILITY_CONNECTION_CONTROL = 0xFFFF;
    public static final int FACILITY_FIRMWARE = 0x0070;
    public static final int FACILITY_RCI = 0x00A0;
    public static final int FACILITY_MESSAGING = 0x00C0;

    private static final int TYPE_VERSION = 0x0004, TYPE_VERSION_OK = 0x0010, TYPE_VERSION_BAD = 0x0011;
    private static final int TYPE_RX = 0x0020, TYPE_TX = 0x0021, TYPE_WAIT = 0x0022;
    private static final int TYPE_KEEP_ALIVE = 0x0030, TYPE_PAYLOAD = 0x0040;
    private static final int SEGMENT = 0x4000;
    private static final ExecutorService handlers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "edp-service");
        t.setDaemon(true);
        return t;
    });

    private enum State { VERSION, ED_VERSION, SECURITY, DISCOVERY, CONNECTED }

    private final CloudServer server;
    private final ScheduledExecutorService timer;
    private volatile Channel channel;
    private State state = State.VERSION;
    private DeviceRecord record;
    private String serverHost;
    private int rx = 60, tx = 60, wait = 3;
    private volatile long lastRead = System.currentTimeMillis();
    private ScheduledFuture<?> keepAlive;

    private final AtomicInteger nextTransaction = new AtomicInteger();
    private final Map<String, Transaction> incoming = new ConcurrentHashMap<>();
    private final Map<Integer, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
    private final Map<Integer, Consumer<byte[]>> facilityListeners = new ConcurrentHashMap<>();
    private CompletableFuture<Void> facilityQueue = CompletableFuture.completedFuture(null);

    DeviceSession(CloudServer server, ScheduledExecutorService timer) {
        this.server = server;
        this.timer = timer;
    }

    public DeviceRecord record() {
        return record;
    }

    /** The host name the device said it connected to. */
    public String serverHost() {
        return serverHost;
    }

    // ---- sending

    private void sendFrame(int type, byte[] data) {
        ChannelBuffer buf = ChannelBuffers.buffer(4 + data.length);
        buf.writeShort(type);
        buf.writeShort(data.length);
        buf.writeBytes(data);
        channel.write(buf);
    }

    private void sendPayload(byte... data) {
        sendFrame(TYPE_PAYLOAD, data);
    }

    /** Sends facility data to the device. */
    public void sendFacility(int facility, byte[] data) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer(3 + data.length);
        buf.writeByte(0);
        buf.writeShort(facility);
        buf.writeBytes(data);
        sendPayload(Arrays.copyOf(buf.array(), buf.writerIndex()));
    }

    /** Receives what the device sends on a facility other than messaging and connection control. */
    public void onFacility(int facility, Consumer<byte[]> listener) {
        facilityListeners.put(facility, listener);
    }

    /** Sends a messaging-facility request to a device service; completes with the response. */
    public CompletableFuture<byte[]> request(int service, byte[] payload) {
        int tid = nextTransaction.incrementAndGet() & 0xFFFF;
        CompletableFuture<byte[]> response = new CompletableFuture<>();
        pending.put(tid, response);
        sendMessage(service, tid, true, payload);
        return response;
    }

    private void sendMessage(int service, int tid, boolean request, byte[] payload) {
        int offset = 0;
        do {
            int end = Math.min(payload.length, offset + SEGMENT);
            int flags = (request ? 1 : 0) | (end == payload.length ? 2 : 0);
            ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
            buf.writeByte(offset == 0 ? 1 : 2);
            buf.writeByte(flags);
            buf.writeShort(tid);
            if (offset == 0) {
                buf.writeShort(service);
                buf.writeByte(0);
            }
            buf.writeBytes(payload, offset, end - offset);
            sendFacility(FACILITY_MESSAGING, Arrays.copyOf(buf.array(), buf.writerIndex()));
            offset = end;
        } while (offset < payload.length);
    }

    /** Asks the device to disconnect (connection control). */
    public void disconnect() {
        sendFacility(FACILITY_CONNECTION_CONTROL, new byte[] { 0x00 });
    }

    /** Asks the device to reboot (connection control). */
    public void reboot() {
        sendFacility(FACILITY_CONNECTION_CONTROL, new byte[] { 0x06 });
    }

    // ---- receiving

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        channel = e.getChannel();
        server.edp().accepted(channel);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        lastRead = System.currentTimeMillis();
        ChannelBuffer frame = (ChannelBuffer) e.getMessage();
        int type = frame.readUnsignedShort();
        frame.readUnsignedShort();
        switch (type) {
            case TYPE_VERSION:
                boolean ok = frame.readInt() == 2;
                sendFrame(ok ? TYPE_VERSION_OK : TYPE_VERSION_BAD, new byte[0]);
                state = State.ED_VERSION;
                break;
            case TYPE_RX: rx = frame.readUnsignedShort(); break;
            case TYPE_TX: tx = frame.readUnsignedShort(); break;
            case TYPE_WAIT: wait = frame.readUnsignedShort(); startKeepAlive(); break;
            case TYPE_KEEP_ALIVE: break;
            case TYPE_PAYLOAD: payload(frame); break;
            default:
                CloudServer.print("unknown frame type " + type + ", closing");
                channel.close();
        }
    }

    private void startKeepAlive() {
        if (keepAlive != null) keepAlive.cancel(false);
        long interval = Math.min(rx, tx);
        long timeout = Math.max(rx, tx) * wait * 1000L;
        keepAlive = timer.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() - lastRead > timeout) {
                CloudServer.print("keep-alive timeout for " + (record == null ? channel : record.id));
                channel.close();
            } else {
                sendFrame(TYPE_KEEP_ALIVE, new byte[0]);
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    private void payload(ChannelBuffer data) {
        switch (state) {
            case ED_VERSION:
                data.readInt();
                sendPayload((byte) 0x00);
                state = State.SECURITY;
                break;
            case SECURITY:
                identify(data);
                break;
            default:
                discovery(data);
        }
    }

    private void identify(ChannelBuffer data) {
        int opcode = data.readUnsignedByte();
        byte[] id = new byte[16];
        if (opcode == 0x80) {
            data.readBytes(id);
        } else {
            data.readBytes(id, 8, 8);
        }
        byte[] host = new byte[data.readUnsignedShort()];
        data.readBytes(host);
        serverHost = new String(host, StandardCharsets.UTF_8);
        String hex = ChannelBuffers.hexDump(ChannelBuffers.wrappedBuffer(id)).toUpperCase();
        String deviceId = hex.substring(0, 8) + "-" + hex.substring(8, 16) + "-" + hex.substring(16, 24)
                + "-" + hex.substring(24);
        if (opcode != 0x80) {
            byte[] reply = new byte[17];
            reply[0] = (byte) 0x82;
            System.arraycopy(id, 0, reply, 1, 16);
            sendPayload(reply);
        }
        record = server.devices().computeIfAbsent(deviceId, DeviceRecord::new);
        synchronized (record) {
            record.facilities.clear();
            record.services.clear();
        }
        state = State.DISCOVERY;
    }

    private void discovery(ChannelBuffer data) {
        int opcode = data.readUnsignedByte();
        switch (opcode) {
            case 0x06:
                record.vendorId = data.readInt();
                break;
            case 0x04:
                byte[] type = new byte[data.readUnsignedShort()];
                data.readBytes(type);
                record.type = new String(type, StandardCharsets.UTF_8);
                break;
            case 0x05:
                DeviceSession previous = record.session;
                record.session = this;
                record.connected = true;
                state = State.CONNECTED;
                if (previous != null && previous != this) previous.channel.close();
                CloudServer.print("connected: " + record);
                server.deviceChanged(record);
                break;
            case 0x00:
                facility(data.readUnsignedShort(), data);
                break;
            default:
                CloudServer.print("unknown discovery opcode " + opcode + " from " + record.id);
        }
    }

    private void facility(int facility, ChannelBuffer data) {
        if (state == State.DISCOVERY) {
            record.facilities.add(facility);
        }
        int opcode = data.getUnsignedByte(data.readerIndex());
        if (facility == FACILITY_MESSAGING) {
            messaging(data);
        } else if (facility == FACILITY_CONNECTION_CONTROL) {
            data.readByte();
            if (opcode == 0x05) {
                data.skipBytes(1 + 16);
                if (data.readByte() != 0x02 && data.readableBytes() >= 6) {
                    byte[] mac = new byte[6];
                    data.readBytes(mac);
                    record.mac = ChannelBuffers.hexDump(ChannelBuffers.wrappedBuffer(mac))
                            .replaceAll("(..)(?!$)", "$1:").toUpperCase();
                }
            }
        } else if (facility == FACILITY_FIRMWARE && opcode == 0x00) {
            data.readByte();
            synchronized (record) {
                record.firmwareTargets.clear();
                while (data.readableBytes() >= 5) {
                    int target = data.readUnsignedByte();
                    record.firmwareTargets.put(target, data.readUnsignedByte() + "." + data.readUnsignedByte()
                            + "." + data.readUnsignedByte() + "." + data.readUnsignedByte());
                }
            }
        } else {
            byte[] bytes = new byte[data.readableBytes()];
            data.readBytes(bytes);
            Consumer<byte[]> listener = facilityListeners.get(facility);
            if (listener != null) {
                // Chained, so that the listener gets the device's messages in the order they came.
                facilityQueue = facilityQueue.thenRunAsync(() -> listener.accept(bytes), handlers).exceptionally(ex -> {
                    CloudServer.print("facility " + facility + " listener failed: " + ex);
                    return null;
                });
            } else if (state == State.CONNECTED) {
                CloudServer.print("unhandled facility " + facility + " message from " + record.id);
            }
        }
    }

    private void messaging(ChannelBuffer data) {
        int opcode = data.readUnsignedByte();
        if (opcode == 0x00) {
            data.skipBytes(3 + 4);
            data.skipBytes(data.readUnsignedByte());
            int count = data.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                record.services.add(data.readUnsignedShort());
            }
            return;
        }
        if (opcode != 0x01 && opcode != 0x02) {
            return;
        }
        int flags = data.readUnsignedByte();
        int tid = data.readUnsignedShort();
        boolean request = (flags & 1) != 0;
        String key = tid + (request ? "q" : "r");
        Transaction t;
        if (opcode == 0x01) {
            t = new Transaction(data.readUnsignedShort(), data.readUnsignedByte());
            incoming.put(key, t);
        } else {
            t = incoming.get(key);
            if (t == null) return;
        }
        t.data.write(data.array(), data.arrayOffset() + data.readerIndex(), data.readableBytes());
        if ((flags & 2) == 0) {
            return;
        }
        incoming.remove(key);
        handlers.execute(() -> complete(tid, request, t));
    }

    private void complete(int tid, boolean request, Transaction t) {
        try {
            byte[] payload = t.data.toByteArray();
            if (t.compression == 0xFF) payload = ByteUtil.decompress(payload);
            else if (t.compression == 0xFE) payload = ByteUtil.decompressWith9WindowBits(payload);
            if (!request) {
                CompletableFuture<byte[]> f = pending.remove(tid);
                if (f != null) f.complete(payload);
                return;
            }
            CloudServer.ServiceHandler handler = server.serviceHandler(t.service);
            byte[] response = handler == null ? null : handler.request(this, payload);
            if (response != null) {
                sendMessage(t.service, tid, false, response);
            }
        } catch (Exception ex) {
            CloudServer.print("messaging error from " + record.id + ": " + ex);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        if (keepAlive != null) keepAlive.cancel(false);
        pending.values().forEach(f -> f.completeExceptionally(new IllegalStateException("Device disconnected")));
        if (record != null && record.session == this && record.connected) {
            record.connected = false;
            CloudServer.print("disconnected: " + record);
            server.deviceChanged(record);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        e.getChannel().close();
    }

    private static class Transaction {
        final int service;
        final int compression;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Transaction(int service, int compression) {
            this.service = service;
            this.compression = compression;
        }
    }
}
