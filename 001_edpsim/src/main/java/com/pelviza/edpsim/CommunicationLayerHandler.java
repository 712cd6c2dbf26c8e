package com.pelviza.edpsim;

import com.pelviza.edpsim.util.ByteArrayStack;

import java.util.Iterator;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages for the Communication Layer of the EDP protocol.
 */
class CommunicationLayerHandler extends SimpleChannelHandler {
    private static final Logger log = LoggerFactory.getLogger(CommunicationLayerHandler.class);
    private final EdpChannelMap channelMap;
    private final ActiveConnectionsCounter activeConnectionsCounter;

    /**
     * Values of the 2-byte type field that opens every frame, which EdpDecoder reads as an
     * unsigned short.
     */
    private static final int TYPE_VERSION = 0x0004;
    private static final int TYPE_MT_VERSION_OK = 0x0010;
    private static final int TYPE_MT_VERSION_BAD = 0x0011;
    private static final int TYPE_SERVER_OVERLOAD = 0x0012;
    static final int TYPE_KEEP_ALIVE = 0x0030;
    private static final int TYPE_PAYLOAD = 0x0040;

    private static final int CURRENT_MT_VERSION = 0x0002;

    /**
     * Constructs and initializes the handler with the reference to the custom channel map and
     * the active connections counter.
     * 
     * @param channelManager the custom {@link EdpChannelMap}
     * @param counter the custom {@link ActiveConnectionsCounter}
     */
    public CommunicationLayerHandler(EdpChannelMap channelManager,
                                     ActiveConnectionsCounter counter) {
        this.channelMap = channelManager;
        this.activeConnectionsCounter = counter;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Counted before the device lookup, so unmapped channels are counted too; channelDisconnected
        // fires only for channels that connected, which keeps the pair balanced.
        activeConnectionsCounter.newConnection();

        Channel channel = e.getChannel();
        EdpDevice device = channelMap.getEdpDeviceFromChannel(channel);
        if (device != null) {
            log.trace(device
                          + " established TCP connection. Sending initial message to establish EDP connection.");
            
            // 8 bytes is exactly 2 type + 2 length + 4 version. The buffer is fixed-size, so
            // writing anything more would fail.
            ChannelBuffer msg = ChannelBuffers.buffer(8);            
            // Write Version TLV header
            msg.writeShort(TYPE_VERSION); // type
            msg.writeShort(4); // length of the data portion
            // Write actual Version TLV payload
            msg.writeInt(CURRENT_MT_VERSION); // data

            // Written from this context, so the frame skips this handler's own writeRequested and
            // gets no payload header.
            Channels.write(ctx, e.getFuture(), msg);
            // The VERSION_OK case acts only in this state, so it must be set right after the
            // version is queued.
            device.setEdpState(EdpInitializationState.MT_VERSION_SENT);

        } else {
            log.error("A channel not associated with any device established a TCP connection. "
                          + "This should not happen. Closing channel...");
            // Closing fires channelDisconnected, which balances the counter incremented above.
            channel.close();
        }
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        activeConnectionsCounter.connectionClosed();

        Channel channel = e.getChannel();
        EdpDevice device = channelMap.getEdpDeviceFromChannel(channel);

        if (device != null) {
            log.debug(device + " disconnected from the server.");
            // Both disconnect and close clear the flag, but only this event touches the
            // counter, so each connected channel is counted down once.
            device.setConnected(false);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Channel channel = e.getChannel();
        EdpDevice device = channelMap.getEdpDeviceFromChannel(channel);

        if (device != null) {
            log.debug("Channel for " + device + " has been closed.");
            device.setConnected(false);
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        EdpDevice device = channelMap.getEdpDeviceFromChannel(ctx.getChannel());

        if (device != null) {
            log.error("An exception was thrown within the pipeline for " + device + ".", e.getCause());

            // A lost or failed TCP connection closes the channel, and channelClosed reports it to
            // the device, which schedules the reconnect once.
        } else {
            log.error("An exception was thrown within the pipeline for a channel not associated "
                          + "with a device.", e.getCause());
        }
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
        Object msgObj = e.getMessage();
        
        // Prepend the payload header, including the message size, to each message.
        if (msgObj instanceof EdpDownstreamMessageGroup) {
            // A group gets one header per message, not one for the whole group.
            Iterator<EdpDownstreamMessage> iter = ((EdpDownstreamMessageGroup) msgObj).iterator();
            while (iter.hasNext()) {
                EdpDownstreamMessage msg = iter.next();
                addHeader(msg.getMessageStack());
            }
        } else {
            // Any message that is not a group must be an EdpDownstreamMessage, or this cast
            // throws.
            addHeader(((EdpDownstreamMessage )msgObj).getMessageStack());
        }
        
        Channels.write(ctx, e.getFuture(), msgObj);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        EdpMessage m = (EdpMessage) e.getMessage();
        Channel channel = ctx.getChannel();
        EdpDevice device = channelMap.getEdpDeviceFromChannel(channel);
        
        if (device == null) {
            log.warn("Throwing away a message because it was received on a channel not "
                         + "associated with a device. This can sometimes happen if a message "
                         + "is received immediately after a device disconnects.");
        } else {
            switch (m.getType()) {
                case TYPE_MT_VERSION_OK:
                    // Acted on only right after the initial version; a repeated or late VERSION_OK
                    // is logged and ignored.
                    if (device.getEdpState() == EdpInitializationState.MT_VERSION_SENT) {
                        log.trace("Version OK message received.");
                        device.setEdpState(EdpInitializationState.MT_VERSION_OK_RECEIVED);

                        // Send keep-alive configuration to the other side
                        log.trace("Sending initial keep-alive info for " + device);
                        // The keep-alive settings go out before the initialization-layer version
                        // message.
                        Channels.write(ctx, e.getFuture(), device.getKeepAliveSettings().toChannelBuffer());

                        // Continue with the next layer of EDP protocol (EDP initialization layer)
                        EdpDownstreamMessage msg = new EdpDownstreamMessage(
                                InitializationLayer.generateVersionMessage());
                        // Writes from this context bypass this handler's writeRequested, so the
                        // payload header is added by hand here.
                        addHeader(msg.getMessageStack());
                        // A fresh future, because the event's future was already handed to the
                        // keep-alive write.
                        Channels.write(ctx, Channels.future(channel), msg);
                        device.setEdpState(EdpInitializationState.ED_VERSION_SENT);

                    } else {
                        log.warn("Version OK message received but was not expecting it.");
                    }
    
                    break;
    
                case TYPE_MT_VERSION_BAD:
                    log.error("Received a VERSION_BAD message. Disconnecting...");
                    channel.close();
                    break;
    
                case TYPE_KEEP_ALIVE:
                    log.trace("Received a keep-alive for " + device);
                    break;
                    
                case TYPE_PAYLOAD:
                    log.trace("Received payload message.");
                    handlePayloadMessage(m.getPayload(), ctx, device);
                    break;
    
                // Any type not listed above closes the connection; nothing unknown is passed up.
                default:
                    log.error("Received a malformed message for device " + device + ". "
                                  + "Disconnecting...");
                    channel.close();
                    break;
            }
        }
    }

    /**
     * Handles messages with a TYPE_PAYLOAD.
     * 
     * @param payload the payload of the EdpMessage
     * @param ctx
     * @param device
     */
    private void handlePayloadMessage(ChannelBuffer payload, ChannelHandlerContext ctx,
                                      EdpDevice device) {
        // While in ED_VERSION_SENT, the first payload is taken as the version response. Only its
        // first byte is read and the rest is ignored.
        if (device.getEdpState() == EdpInitializationState.ED_VERSION_SENT) {
            byte responseCode = payload.readByte();
            boolean versionAcceptable = InitializationLayer.handleVersionResponse(responseCode,
                                                                                  ctx.getChannel());

            // If the initialization phase can continue (Version message response was acceptable)
            if (versionAcceptable) {
                device.setEdpState(EdpInitializationState.DISCOVERY);

                // Send notification up the pipeline to do the next step in initialization
                Channels.fireMessageReceived(ctx, EdpLayerNotification.SECURITY_INITIALIZATION_PHASE);
            }
        } else {
            // Send the rest of the message up the pipeline
            Channels.fireMessageReceived(ctx, payload);
        }
    }

    /**
     * Adds the EDP Payload header (TYPE_PAYLOAD) to an outbound message.
     * 
     * @param msgStack the outbound message
     */
    private void addHeader(ByteArrayStack msgStack) {
        // Taken before the push, so the length counts the data only and not this 4-byte header.
        // For example, a 4-byte version message gets the header 00 40 00 04.
        int payloadSize = msgStack.getTotalLength();

        ChannelBuffer header = ChannelBuffers.buffer(4);
        header.writeShort(TYPE_PAYLOAD); // type
        // writeShort keeps only the low 16 bits, so the length is right only for stacks of at most
        // 65535 bytes.
        header.writeShort(payloadSize); // length of the data portion

        msgStack.push(header.array());
    }

    /**
     * Helper class that manages the Initialization Layer of the EDP protocol.
     */
    private static class InitializationLayer {
        private static final int CURRENT_ED_VERSION = 0x00000120;

        private static final byte ED_VERSION_ACCEPTABLE = 0x00;
        private static final byte ED_VERSION_UNACCEPTABLE = 0x01;
        private static final byte ED_SERVER_UNAVAILABLE = 0x02;

        private static byte[] generateVersionMessage() {
            // A fixed 4-byte buffer, so array() returns exactly the version int and nothing else.
            ChannelBuffer buf = ChannelBuffers.buffer(4);
            buf.writeInt(CURRENT_ED_VERSION);
            return buf.array();
        }

        /**
         * Returns true if the ED protocol version is acceptable. Otherwise returns false and
         * disconnects the channel.
         * 
         * @param responseCode the response code from handshake
         * @param channel
         * 
         * @return true if the ED protocol version is acceptable, false otherwise
         */
        private static boolean handleVersionResponse(byte responseCode, Channel channel) {
            // Only 0x00 is accepted. Every other code, known or unknown, ends in a disconnect and
            // false.
            switch (responseCode) {
                case ED_VERSION_ACCEPTABLE:
                    return true;
                case ED_VERSION_UNACCEPTABLE:
                    log.error("Initialization Layer 'Version Unacceptable' message received. "
                                  + "Terminating connection...");
                    break;
                case ED_SERVER_UNAVAILABLE:
                    log.error("Initialization Layer 'Server Unavailable' message received. "
                                  + "Terminating connection...");
                    break;
                default:
                    log.error("Expected a response to Initialization Layer 'Version' message, "
                                  + "but response code did not match an expected response. "
                                  + "Respose code received was: " + responseCode);
                    break;
            }

            // If we reach here, then the version was not acceptable. Close the channel.
            channel.disconnect();
            return false;
        }

    }

}
