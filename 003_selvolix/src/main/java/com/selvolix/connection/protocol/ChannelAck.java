/*
 * Two-value message of channel then source, filled by read in that order with size 8.
 * PshConnection receives one as the body of a type 6 control frame and answers with a
 * ChannelSelect for its channel.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ChannelAck
{
    public int channel;
    public int source;

    public ChannelAck(int _chn,int _fsrc)
    {
        channel = _chn;
        source = _fsrc;
    }
    public ChannelAck() 
    {
    }
    public void write(DataOutputStream out) throws IOException {
    }
    public static ChannelAck read(MessageInputStream in) throws IOException {
        ChannelAck cr = new ChannelAck();
        cr.channel = in.readFrameType();
        cr.source = in.readFrameType();
        return cr;
    }
    int size() { return 8;}
}
