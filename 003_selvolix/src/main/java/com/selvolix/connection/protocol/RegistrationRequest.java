/*
 * Registration message of five ints: result, channel, group channel, timeout and source. write and
 * read use that order, so size is 20. The server side of PshConnection sends one with result 0,
 * channel 1, group 0, timeout 15 and source 2 after reading the channel status. The client reads
 * it as message type 5 to finish negotiation.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RegistrationRequest
{
    public int result;
    public int  channel;
    public int  groupChannel; 
    public int  timeout;
    public int  source;

    public RegistrationRequest(int _res,int _chn,int _gchn,int _to,int _fsrc)
    {
        result = _res;
        channel = _chn;
        groupChannel = _gchn; 
        timeout = _to;
        source = _fsrc;
    }
    public RegistrationRequest() 
    {
    }
    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(result);    
        out.writeInt(channel);
        out.writeInt(groupChannel);
        out.writeInt(timeout);
        out.writeInt(source);
    }

    public int size()  
    {
        return 20;
    }

    /**
     * Each call builds a new instance rather than reusing one, and reads the fields in write's
     * order.
     */
    public static RegistrationRequest read(MessageInputStream in) throws IOException {
        RegistrationRequest cr = new RegistrationRequest();
        cr.result = in.readFrameType();
        cr.channel = in.readFrameType();
        cr.groupChannel = in.readFrameType();
        cr.timeout = in.readFrameType();
        cr.source = in.readFrameType();
        return cr;
    }
}
