package com.pelviza.edpsim;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the Security Layer of the EDP protocol: tells the server who the device is before
 * discovery starts. Each message is one payload whose first byte is the opcode:
 * <ul>
 * <li>device to server {@code 0x80}, the 16-byte device ID, a 2-byte length and the server host
 * name the device connects to; discovery starts right after it;</li>
 * <li>device to server {@code 0x81}, the 8-byte provision ID, a 2-byte length and the host name,
 * sent by a device that has no device ID yet;</li>
 * <li>server to device {@code 0x82} and the 16-byte device ID assigned to that provision ID;
 * the device takes it and discovery starts.</li>
 * </ul>
 * Every other payload passes up unchanged, and writes pass down unchanged.
 */
class SecurityLayerHandler extends SimpleChannelHandler {
    private static final Logger log = LoggerFactory.getLogger(SecurityLayerHandler.class);

    private static final byte OPCODE_DEVICE_ID = (byte) 0x80;
    private static final byte OPCODE_PROVISION_ID = (byte) 0x81;
    private static final byte OPCODE_ASSIGNED_DEVICE_ID = (byte) 0x82;

    private final EdpChannelMap channelMap;

    /** True while a provisioned device waits for the server to assign its device ID. */
    private boolean awaitingDeviceID = false;

    public SecurityLayerHandler(EdpChannelMap channelManager) {
        this.channelMap = channelManager;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object msgObj = e.getMessage();
        EdpDevice device = channelMap.getEdpDeviceFromChannel(ctx.getChannel());

        if (msgObj == EdpLayerNotification.SECURITY_INITIALIZATION_PHASE) {
            byte[] host = device.getServerHostname().getBytes(StandardCharsets.UTF_8);
            ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
            if (device.getDeviceID() != null) {
                buf.writeByte(OPCODE_DEVICE_ID);
                buf.writeBytes(device.getDeviceID().getBytes());
            } else {
                buf.writeByte(OPCODE_PROVISION_ID);
                buf.writeLong(device.getProvisionID());
                awaitingDeviceID = true;
            }
            buf.writeShort(host.length);
            buf.writeBytes(host);

            Channels.write(ctx, Channels.future(ctx.getChannel()),
                    new EdpDownstreamMessage(EdpSimUtils.readBytes(buf)));

            if (!awaitingDeviceID) {
                Channels.fireMessageReceived(ctx, EdpLayerNotification.DISCOVERY_PHASE);
            }
        } else if (awaitingDeviceID && msgObj instanceof ChannelBuffer
                && ((ChannelBuffer) msgObj).getByte(((ChannelBuffer) msgObj).readerIndex()) == OPCODE_ASSIGNED_DEVICE_ID) {
            ChannelBuffer payload = (ChannelBuffer) msgObj;
            payload.readByte();
            byte[] id = new byte[16];
            payload.readBytes(id);
            awaitingDeviceID = false;
            String hex = ChannelBuffers.hexDump(ChannelBuffers.wrappedBuffer(id));
            device.setDeviceID(DeviceID.from(hex.substring(0, 8) + "-" + hex.substring(8, 16) + "-"
                    + hex.substring(16, 24) + "-" + hex.substring(24)));
            log.debug("Provisioned device " + device.getProvisionID() + " was assigned " + device.getDeviceID());
            Channels.fireMessageReceived(ctx, EdpLayerNotification.DISCOVERY_PHASE);
        } else {
            ctx.sendUpstream(e);
        }
    }
}
