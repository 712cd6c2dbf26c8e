/*
 * Keeps a last-in-first-out stack of byte arrays with a running byte total. Each push stores a
 * copy, so later edits to the caller's array don't reach the stack, and pop subtracts the popped
 * length back out.
 */
package com.pelviza.edpsim.util;

import java.util.Stack;

public class ByteArrayStack
{
    private Stack<byte[]> stack = new Stack<byte[]>();
    private int totalSize = 0;
    
    public ByteArrayStack() {}
    
    public ByteArrayStack(byte[] array)
    {
        push(array);
    }
    
    public void push (byte[] array)
    {
        int len = array.length;
        byte[] copy = new byte[len];
        System.arraycopy(array, 0, copy, 0, len);
        stack.push(copy);
        totalSize += len;
    }
    
    public byte[] pop ()
    {
        byte[] msg = stack.pop();
        totalSize -= msg.length;
        return msg;
    }
    
    public int getTotalLength()
    {
        return totalSize;
    }
    
    public int getArrayCount()
    {
        return stack.size();
    }
    
    public boolean empty()
    {
        return stack.empty();
    }

}
