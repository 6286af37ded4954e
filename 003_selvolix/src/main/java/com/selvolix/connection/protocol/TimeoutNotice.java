/*
 * Single-int timeout message: write emits the value with writeInt, size reports those 4 bytes, and
 * read fills a new instance from the shared input stream.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class TimeoutNotice
{
    public int timeout;

    public TimeoutNotice(int _to)
    {
        timeout = _to;
    }
    public TimeoutNotice() 
    {
    }
    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(timeout);
    }
    public int size()  
    {
        return 4;
    }

    public static TimeoutNotice read(MessageInputStream in) throws IOException 
    {
        TimeoutNotice sa = new TimeoutNotice();
        sa.timeout = in.readFrameType();
        return sa;
    }
}
