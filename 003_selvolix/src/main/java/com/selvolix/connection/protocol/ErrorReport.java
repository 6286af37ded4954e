/*
 * Error report of two ints, channel then error code. It is written with writeInt and read back in
 * the same order, and size gives the 8 bytes written.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ErrorReport
{
    public int channel;
    public int error;

    public ErrorReport(int _chn,int _err)
    {
        channel = _chn;
        error = _err;
    }

    public ErrorReport() 
    {
    }

    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(channel);
        out.writeInt(error);
    }


    public int size()  
    {
        return 8;
    }

    public static ErrorReport read(MessageInputStream in) throws IOException 
    {
        ErrorReport pe = new ErrorReport();
        pe.channel = in.readFrameType();
        pe.error = in.readFrameType();
        return pe;
    }
}
