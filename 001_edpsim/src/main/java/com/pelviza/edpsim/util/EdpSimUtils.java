/*
 * Drains every readable byte of a Netty buffer into a new array, advancing its reader index.
 */
package com.pelviza.edpsim.util;

import org.jboss.netty.buffer.ChannelBuffer;

public class EdpSimUtils
{
    public static byte[] readBytes(ChannelBuffer buf)
    {
        byte[] array = new byte[buf.readableBytes()];
        buf.readBytes(array);
        return array;
    }

}
