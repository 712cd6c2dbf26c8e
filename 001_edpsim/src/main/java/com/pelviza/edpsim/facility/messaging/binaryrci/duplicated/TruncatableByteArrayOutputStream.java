package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

import java.io.ByteArrayOutputStream;

/**
 * Added capability to use the super class ByteArrayOutputStream, but
 * still be able to dynamically update the size per message. Without
 * this capability, the size of the message sent to the client would
 * needlessly be, at a maximum, the same size as the largest message.
 *
 * @see java.io.ByteArrayOutputStream
 */
public class TruncatableByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * @see java.io.ByteArrayOutputStream#ByteArrayOutputStream() 
     */
    public TruncatableByteArrayOutputStream() {
        super();
    }
    
    /**
     * To dynamically change the byte array's message size for client
     * messages, which makes client messages smaller and not needlessly
     * the same byte array size as the largest message being processed
     * by this stream. If not,  trailing zeros would follow any payload
     * being sent to the client. 
     */
    public void truncate(final int truncateTo) {
        // Caller must pass a value from 0 to size(). Only the logical count changes and the buffer
        // keeps its capacity, so size() and toByteArray() then cover only the first truncateTo
        // bytes.
        this.count = truncateTo;
    }
}
