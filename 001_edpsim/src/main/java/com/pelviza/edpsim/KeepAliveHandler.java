/*
 * Reacts to Netty idle events on a device channel. After too long without reads it disconnects the
 * channel, and after too long without writes it sends a keep-alive frame downstream. The device is
 * looked up through the shared channel map only to name it in the log.
 */
package com.pelviza.edpsim;

import com.pelviza.commons.DeviceID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveHandler extends IdleStateAwareChannelHandler {
    
    private static final Logger log = LoggerFactory.getLogger(KeepAliveHandler.class);
    private final EdpChannelMap channelMap;
    
    public KeepAliveHandler(EdpChannelMap channelManager) {
        channelMap = channelManager;
    }
    
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
        // The channel must be registered in the map, since the lookup happens before the idle
        // state is checked.
        DeviceID devID = channelMap.getEdpDeviceFromChannel(ctx.getChannel()).getDeviceID();
        
        if (e.getState() == IdleState.READER_IDLE) {
            log.error("Channel read timeout exceeded for device " + devID + ". Closing channel...");
            //close the channel, our keep-alive received requirement has not been met
            e.getChannel().disconnect();
        } else if (e.getState() == IdleState.WRITER_IDLE) {
            log.trace("Sending keep-alive for device " + devID);
            
            // The frame is four bytes: the keep-alive type as a 2-byte short, then a 2-byte length
            // of zero with no payload; the fresh future is not watched.
            ChannelBuffer keepAlive = ChannelBuffers.buffer(4);
            //type
            keepAlive.writeShort(CommunicationLayerHandler.TYPE_KEEP_ALIVE);
            //length of 0
            keepAlive.writeZero(2);
            
            //send off the keep-alive
            Channels.write(ctx, Channels.future(ctx.getChannel()), keepAlive);
        }
        //all idle conditions are ignored
    }
}
