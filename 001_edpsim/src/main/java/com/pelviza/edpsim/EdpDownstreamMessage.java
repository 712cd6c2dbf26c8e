package com.pelviza.edpsim;

import com.pelviza.edpsim.util.ByteArrayStack;

//Used to wrap messages to be written down the pipeline
public class EdpDownstreamMessage {
    
    /**
     * Holds the bytes as a ByteArrayStack, the form EdpEncoder pops into an outgoing buffer.
     */
    private final ByteArrayStack msgStack;
    
    public EdpDownstreamMessage(byte[] msg) {
        msgStack = new ByteArrayStack(msg);
    }
    
    public ByteArrayStack getMessageStack() {
        return msgStack;
    }
}
