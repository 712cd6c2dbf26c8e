package com.pelviza.edpsim;

import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.util.Iterator;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FacilityLayerHandler extends SimpleChannelHandler {
    
    private static final Logger log = LoggerFactory.getLogger(FacilityLayerHandler.class);
    private final EdpChannelMap channelMap;
    
    public FacilityLayerHandler(EdpChannelMap channelManager) {
        channelMap = channelManager;
    }
    
    //Handles messages from lower in the pipeline
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        log.trace("Inside FacilityLayerHandler. Received a message...");
        
        Object msgObj = e.getMessage();
        // Looked up by channel, so the channel must be mapped to its device before any message
        // reaches this handler.
        final EdpDevice device = channelMap.getEdpDeviceFromChannel(ctx.getChannel());
        
        if (msgObj instanceof EdpLayerNotification) {
            
            // Other notifications are ignored by this layer.
            if (msgObj == EdpLayerNotification.DISCOVERY_PHASE) {
                log.trace("Sending facility layer discover messages for " + device);
                sendFacilityDiscoveryMsgs(ctx, device);
            }
            
        } else {
            //we assume that all other messages are ChannelBuffer payloads
            //bound for this facility layer
            ChannelBuffer payload = (ChannelBuffer)e.getMessage();
            // The first two bytes are the facility code, read as unsigned (0..65535). The facility
            // then reads the rest of the payload from just past the code.
            int facilityCode = payload.readUnsignedShort();
            
            device.getFacility(facilityCode).process(payload);
        }
    }
    
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
       log.trace("Inside FacilityLayerHandler. Write requested...");
       
       // Messages are propagated as-is to the next lower handler. The EdpEncoder takes
       //care of encoding a write request. 
       Channels.write(ctx, e.getFuture(), e.getMessage());
    }

    private void sendFacilityDiscoveryMsgs(
            final ChannelHandlerContext ctx, EdpDevice device) {
        //send any initial discovery messages for each facility
        final Channel channel = ctx.getChannel();
        EdpDownstreamMessageGroup msgGroup = new EdpDownstreamMessageGroup();
        
        for (Iterator<Facility> iter = device.facilityIterator(); iter.hasNext(); ) {
            Facility facility = iter.next();
            List<ChannelBuffer> msgs = facility.getInitialDiscoveryMessages();
            
            //Add each discover message to a group so EDP can send them all together.
            if (msgs != null) {
                for (ChannelBuffer msg : msgs) {
                    ChannelBuffer completeMsg = ChannelBuffers.dynamicBuffer();

                    // Each discovery message is prefixed with its 2-byte facility ID, the same
                    // field read as the facility code on incoming payloads.
                    completeMsg.writeShort(facility.getFacilityID());
                    completeMsg.writeBytes(msg);

                    msgGroup.addMessage(new EdpDownstreamMessage(EdpSimUtils.readBytes(completeMsg)));
                }
            }
        }
        //Once all of the messages sent in the discover phase have been written, 
        //we write a notification that higher layer initialization is done.
        ChannelFuture f = Channels.future(channel);
        // Runs once the group write finishes, successful or not. The done notification therefore
        // always follows the discovery messages.
        f.addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) {
                Channels.write(ctx, Channels.future(channel), 
                        EdpLayerNotification.HIGHER_LAYER_INITIALIZATION_DONE);
            }
        });
        // Written even when no facility has discovery messages, so the done notification is still
        // sent.
        Channels.write(ctx, f, msgGroup);
    }
}
