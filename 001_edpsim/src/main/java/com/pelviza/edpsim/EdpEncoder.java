/*
 * Netty downstream handler that turns each write request into one ChannelBuffer before passing it
 * on. It accepts an already encoded buffer, a ByteArrayStack, an EdpDownstreamMessage wrapping a
 * stack, or a group of such messages, and rejects any other type with a RuntimeException.
 */
package com.pelviza.edpsim;

import com.pelviza.edpsim.util.ByteArrayStack;

import java.util.Iterator;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EdpEncoder extends SimpleChannelHandler {
    
    private static final Logger log = LoggerFactory.getLogger(EdpEncoder.class);

    //handles messages passed down the pipeline
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
        log.trace("Inside EdpEncoder. Write requested...");
        
        Object msgObj = e.getMessage();
        ChannelBuffer outBuf;
        
        if (msgObj instanceof ChannelBuffer) {
            //An encoded message in a ChannelBuffer. Just send it up to MT.
            outBuf = (ChannelBuffer)msgObj;
        } else if (msgObj instanceof ByteArrayStack) {
            outBuf = convertMsgStackToChannelBuffer((ByteArrayStack)msgObj);
        } else if (msgObj instanceof EdpDownstreamMessage) {
            outBuf = convertMsgStackToChannelBuffer(((EdpDownstreamMessage)msgObj).getMessageStack());
        } else if (msgObj instanceof EdpDownstreamMessageGroup) {
            // A group gets one growable buffer, so all its messages go out in a single write, in
            // iteration order; an empty group still writes an empty buffer.
            outBuf = ChannelBuffers.dynamicBuffer();
            
            Iterator<EdpDownstreamMessage> iter = ((EdpDownstreamMessageGroup)msgObj).iterator();
            while (iter.hasNext()) {
                EdpDownstreamMessage msg = iter.next();
                ByteArrayStack msgStack = msg.getMessageStack();
                
                // Each stack is popped until empty, appending its arrays in the order pop returns
                // them.
                while (!msgStack.empty()) {
                    outBuf.writeBytes(msgStack.pop());
                }
            }
        } else {
            throw new RuntimeException("EdpEncoder does not accept write requests for the type " + msgObj.getClass());
        }

        // The request's own future is passed on, so listeners on it complete only when the encoded
        // buffer is written.
        Channels.write(ctx, e.getFuture(), outBuf);
    }

    /**
     * Sizing by getTotalLength lets the buffer start large enough for every array; the loop leaves
     * the stack empty.
     */
    private ChannelBuffer convertMsgStackToChannelBuffer(ByteArrayStack msgStack) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer(msgStack.getTotalLength());
        
        while (!msgStack.empty()) {
            buf.writeBytes(msgStack.pop());
        }
        
        return buf;
    }
}
