/*
 * Channel status message of two ints, channel then source. write and read use the same order, and
 * size reports the 8 written bytes. The client sends one with channel 0 and source 2 during
 * negotiation, and the server reads one as message type 4.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ChannelStatus
{
    public int channel;
    public int source;

    public ChannelStatus(int _chn,int _fsrc)
    {
        channel = _chn;
        source = _fsrc;
    }
    public ChannelStatus() 
    {
    }
    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(channel);
        out.writeInt(source);
    }
    public static ChannelStatus read(MessageInputStream in) throws IOException 
    {
        ChannelStatus cr = new ChannelStatus();
        cr.channel = in.readFrameType();
        cr.source = in.readFrameType();
        return cr;
    }
    public int size()  
    {
        return 8;
    }
}
