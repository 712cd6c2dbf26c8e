/*
 * Pairs an integer message type with its payload buffer; both are set once in the constructor and
 * only read afterwards.
 */
package com.pelviza.edpsim;

import org.jboss.netty.buffer.ChannelBuffer;

class EdpMessage {
    
    //Int value of message type
    private int type;
    private ChannelBuffer payload;
    
    public EdpMessage(int type, ChannelBuffer payload) {
        this.type = type;
        this.payload = payload;
    }
    
    public int getType() {
        return type;
    }
    
    public ChannelBuffer getPayload() {
        return payload;
    }
}
