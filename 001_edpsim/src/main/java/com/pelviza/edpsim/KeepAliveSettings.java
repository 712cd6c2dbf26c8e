/*
 * Immutable holder of keep-alive interval and wait-count values, checked against fixed ranges when
 * built and serialized as three type-length-value entries.
 */
package com.pelviza.edpsim;

import net.jcip.annotations.Immutable;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

//bean containing keep-alive information
@Immutable
public class KeepAliveSettings {
    
    private static final int TYPE_RX_INTERVAL = 0x0020;
    private static final int TYPE_TX_INTERVAL = 0x0021;
    private static final int TYPE_TIMEOUT_WAIT = 0x0022;
    
    private final int rxInterval;
    private final int txInterval;
    private final int waitCount;
    
    /**
     * Ranges are inclusive: rxInterval and txInterval 5 to 7200, waitCount 2 to 64; for example 4
     * or 7201 throws IllegalArgumentException and no object is made.
     */
    public KeepAliveSettings(int rxInterval, int txInterval, int waitCount) {
        
        //verify input is in valid range 
        if (rxInterval < 5 || rxInterval > 7200) {
            throw new IllegalArgumentException("rxInterval must be between 5 and 7200.");
        }
        
        if (txInterval < 5 || txInterval > 7200) {
            throw new IllegalArgumentException("txInterval must be between 5 and 7200.");
        }
        
        if (waitCount < 2 || waitCount > 64) {
            throw new IllegalArgumentException("waitCount must be between 2 and 64.");
        }
        
        this.rxInterval = rxInterval;
        this.txInterval = txInterval;
        this.waitCount = waitCount;
    }

    public int getRxInterval() {
        return rxInterval;
    }

    public int getTxInterval() {
        return txInterval;
    }

    public int getWaitCount() {
        return waitCount;
    }
    
    /**
     * Each entry is a 2-byte type, a 2-byte length of 2 and a 2-byte value; every allowed value
     * fits in 16 bits, the largest being 7200.
     */
    public ChannelBuffer toChannelBuffer() {
        // Three entries of six bytes each give 18 bytes, which the writes below fill exactly in
        // this fixed-capacity buffer.
        int bufferSize = 2 * 3 + 2 * 3 + 2 * 3;
        ChannelBuffer buf = ChannelBuffers.buffer(bufferSize);
        
        buf.writeShort(TYPE_RX_INTERVAL);
        buf.writeShort(2);
        buf.writeShort(rxInterval);
        
        buf.writeShort(TYPE_TX_INTERVAL);
        buf.writeShort(2);
        buf.writeShort(txInterval);
        
        buf.writeShort(TYPE_TIMEOUT_WAIT);
        buf.writeShort(2);
        buf.writeShort(waitCount);
        
        // A new buffer is built per call, readable from index 0 to 18.
        return buf;
    }
    
}
