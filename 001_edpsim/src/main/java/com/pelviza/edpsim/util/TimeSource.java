/*
 * Wall-clock source whose get and time methods both route through currentTimeMillis, so overriding
 * that one method changes every reading.
 */
package com.pelviza.edpsim.util;

import java.util.concurrent.TimeUnit;

public class TimeSource
{
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
    
    public long get()
    {
        return currentTimeMillis();
    }
    
    public long time(TimeUnit unit)
    {
        return unit.convert(currentTimeMillis(), TimeUnit.MILLISECONDS);
    }
}
