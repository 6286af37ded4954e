/*
 * Opening negotiation message of seven ints: the reply's layout without the reservation field,
 * giving size 28. The client sends its version (1, or 4 to ask for SSL, or the QoS value when
 * registering) with its proposed limits and interval. The server reads it as message type 1.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class NegotiationRequest
{
    public int version;
    public int key;
    /**
     * A value of 0 makes the server ignore both length fields and keep its own limits.
     */
    public int blockLength;
    public int packetLength;
    public int multi;
    public int aliveTimeout;
    public int interval;


    public NegotiationRequest(int _vers,int _key,int _blen,int _plen,int _multi,int _aliver,int _inter)
    {
        version = _vers;
        key = _key;
        blockLength = _blen;
        packetLength = _plen;
        multi = _multi;
        aliveTimeout = _aliver;
        interval = _inter;
    }
    public NegotiationRequest() 
    {
    }

    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(version);
        out.writeInt(key);
        out.writeInt(blockLength);
        out.writeInt(packetLength);
        out.writeInt(multi);
        out.writeInt(aliveTimeout);
        out.writeInt(interval);
    }

    /**
     * Fields are read in exactly the order write emits them.
     */
    public static NegotiationRequest read(MessageInputStream in) throws IOException 
    {
        NegotiationRequest sr = new NegotiationRequest();
        sr.version = in.readFrameType();
        sr.key = in.readFrameType();
        sr.blockLength = in.readFrameType();
        sr.packetLength = in.readFrameType();
        sr.multi = in.readFrameType();
        sr.aliveTimeout = in.readFrameType();
        sr.interval = in.readFrameType();
        return sr;
    }

    public int size()  
    {
        return 28;
    }
}
