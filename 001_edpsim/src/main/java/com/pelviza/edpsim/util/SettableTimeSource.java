/*
 * Time source that returns a manually set clock value, zero until setTime is called.
 */
package com.pelviza.edpsim.util;

public class SettableTimeSource extends TimeSource
{
    long time;
    
    @Override
    public long currentTimeMillis()
    {
        return time;
    }
    
    public void setTime(long time)
    {
        this.time = time;
    }
}
