package com.pelviza.edpsim;

import com.pelviza.edpsim.util.ByteArrayStack;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.util.Iterator;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages for the Discovery Layer of the EDP protocol.
 */
class DiscoveryLayerHandler extends SimpleChannelHandler {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryLayerHandler.class);
    private final EdpChannelMap channelMap;

    /**
     * One-byte type and opcode values placed at the front of discovery-layer messages.
     */
    private static final byte TYPE_VENDOR_ID = 0x06;
    private static final byte TYPE_DEVICE_TYPE = 0x04;
    private static final byte TYPE_PAYLOAD = 0x00;

    private static final byte OPCODE_INITIALIZATION_COMPLETE = 0x05;

    /**
     * Constructs and initializes the handler with the reference to the custom channel map.
     * 
     * @param channelManager the custom {@link EdpChannelMap}
     */
    public DiscoveryLayerHandler(EdpChannelMap channelManager) {
        this.channelMap = channelManager;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object msgObj = e.getMessage();
        // May be null for an unmapped channel; the notification branch below assumes a device is
        // mapped.
        EdpDevice device = channelMap.getEdpDeviceFromChannel(ctx.getChannel());

        if (msgObj instanceof EdpLayerNotification) {
            if (msgObj == EdpLayerNotification.DISCOVERY_PHASE) {
                log.trace("Sending Discovery messages for device " + device.getDeviceID());
                device.setEdpState(EdpInitializationState.DISCOVERY);
                EdpDownstreamMessageGroup msgGroup = new EdpDownstreamMessageGroup();

                // Integer rather than int, so a device without a vendor ID skips that message. The
                // device type message is always sent.
                Integer vendorID = device.getVendorID();
                // Only send a vendor ID message if the device has a vendor ID.
                if (vendorID != null)
                    msgGroup.addMessage(new EdpDownstreamMessage(generateVendorIdMessage(vendorID)));
                msgGroup.addMessage(new EdpDownstreamMessage(generateDeviceTypeMessage(device.getDeviceType())));

                // Send the Discovery messages and pass the 'Discovery' notification on up
                // the pipeline.
                Channels.write(ctx, Channels.future(ctx.getChannel()), msgGroup);
                // Passed up only after the write is queued, so higher layers start their phase
                // after discovery data is on its way.
                Channels.fireMessageReceived(ctx, EdpLayerNotification.DISCOVERY_PHASE);
            }
        } else {
            ChannelBuffer msgBuf = (ChannelBuffer) msgObj;
            // The first byte of every inbound discovery message is the opcode. Only 0x00 passes
            // up, with the reader already past it; anything else disconnects.
            short discoveryOpcode = msgBuf.readUnsignedByte();

            if (discoveryOpcode == TYPE_PAYLOAD) {
                Channels.fireMessageReceived(ctx, msgBuf);
            } else {
                log.error("Expected a Discovery 'Payload' opcode, but instead " + discoveryOpcode
                              + " was received. Disconnecting...");
                ctx.getChannel().disconnect();
            }
        }
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
        log.trace("Inside DiscoveryLayerHandler. Write requested...");
        Object msgObj = e.getMessage();

        if (msgObj instanceof EdpLayerNotification) {
            // Other notifications stop here and are not forwarded downstream.
            if (msgObj == EdpLayerNotification.HIGHER_LAYER_INITIALIZATION_DONE) {
                // Send a Discovery Layer message saying that initialization is complete
                byte[] initializationComplete = { OPCODE_INITIALIZATION_COMPLETE };
                // Also sent from this context, so the opcode 0x05 goes out as the first byte with
                // no payload prefix.
                Channels.write(ctx, e.getFuture(), new EdpDownstreamMessage(initializationComplete));

                // We are the last stop for the initialization. Update the initialization state for the device.
                EdpDevice device = channelMap.getEdpDeviceFromChannel(ctx.getChannel());
                // Set once the completion message is queued, not once it has actually been sent.
                device.setEdpState(EdpInitializationState.INITIALIZATION_COMPLETE);
                device.setConnected(true);
            }
        } else if (msgObj instanceof EdpDownstreamMessageGroup) {
            Iterator<EdpDownstreamMessage> iter = ((EdpDownstreamMessageGroup) msgObj).iterator();
            while (iter.hasNext()) {
                EdpDownstreamMessage msg = iter.next();
                pushPayloadHeader(msg.getMessageStack());
            }            
            
            Channels.write(ctx, e.getFuture(), msgObj);
        } else {        
            pushPayloadHeader(((EdpDownstreamMessage) msgObj).getMessageStack());
            Channels.write(ctx, e.getFuture(), msgObj);
        }
    }

    /**
     * Generates a framed vendor ID message from the device's vendor ID.
     * 
     * @param vendorID the device's vendor ID
     * 
     * @return a byte array containing the framed vendor ID message
     */
    private byte[] generateVendorIdMessage(int vendorID) {
        ChannelBuffer buf = ChannelBuffers.buffer(5);

        buf.writeByte(TYPE_VENDOR_ID);
        // 5 bytes in total: 1 type byte followed by the 4-byte int.
        buf.writeInt(vendorID);

        return EdpSimUtils.readBytes(buf);
    }

    /**
     * Generates a framed device type message from the device's type.
     * 
     * @param deviceType the device's type
     * 
     * @return a byte array containing the framed device type message
     */
    private byte[] generateDeviceTypeMessage(String deviceType) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer(32);

        buf.writeByte(TYPE_DEVICE_TYPE);
        // The length counts chars, while getBytes uses the default charset, so the two match only
        // for single-byte characters. For example, "Digi IX15" becomes 04 00 09 followed by 9
        // bytes.
        buf.writeShort(deviceType.length());
        buf.writeBytes(deviceType.getBytes());

        return EdpSimUtils.readBytes(buf);
    }

    /**
     * Adds the payload header to an outbound message.
     * 
     * @param msgStack The message, already put into a byte array stack
     */
    private void pushPayloadHeader(ByteArrayStack msgStack) {
        // The 0x00 prefix marks a discovery payload, the same opcode checked on inbound messages.
        byte[] header = { TYPE_PAYLOAD };
        msgStack.push(header);
    }
}
