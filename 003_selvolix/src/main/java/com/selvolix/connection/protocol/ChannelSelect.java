/*
 * One-int message naming a channel: write emits it with writeInt and size reports those 4 bytes.
 * PshConnection sends it in reply to a ChannelAck.
 */
package com.selvolix.connection.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ChannelSelect
{
    public int channel;

    public ChannelSelect(int _chn)
    {
        channel = _chn;
    }
    public ChannelSelect() 
    {
    }
    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(channel);
    }
    public int size()  
    {
        return 4;
    }
}
