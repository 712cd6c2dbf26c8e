package com.pelviza.edpsim;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder for EDP protocol messages. Decodes the EDP 
 * message header and sends an {@link EdpMessage} up the pipeline.
 */
class EdpDecoder extends FrameDecoder {
    private static final Logger log = LoggerFactory.getLogger(FrameDecoder.class);

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel,
                            ChannelBuffer buf) {
        
        // Minimum length is 2 bytes type, 2 bytes length
        if (buf.readableBytes() < 4) {
            // Returning null tells FrameDecoder to wait for more bytes and call again.
            return null;
        }
        
        buf.markReaderIndex();
        
        int type = buf.readUnsignedShort();
        int length = buf.readUnsignedShort();
        
        // The length counts data only, excluding the 4-byte header, so frames carry at most 65535
        // bytes.
        if (buf.readableBytes() < length) {
            // Rewinds so the header is read again once the rest of the frame has arrived.
            buf.resetReaderIndex();
            return null;
        }
        
        log.trace("Sending a decoded EdpMessage up the pipeline.");
        // Takes exactly one frame and leaves any following bytes for the next decode call.
        return new EdpMessage(type, buf.readBytes(length));
    }

}
