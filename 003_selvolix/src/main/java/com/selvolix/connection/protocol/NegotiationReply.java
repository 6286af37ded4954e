/*
 * Answer to a negotiation request, made of eight ints in fixed order: version, key, reservation,
 * block length, packet length, multi, alive timeout and interval. write and read use that same
 * order, so size is 4*8 = 32 bytes. The server in PshConnection builds one with version 1 and its
 * chosen limits. The client reads one to lower its limits, switch to SSL on version 4, and disable
 * keep-alive when aliveTimeout is 0.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class NegotiationReply
{
    public int version;
    public int key;
    public int reservation;
    /**
     * A blockLength of 0 makes the client ignore both length fields and keep its own limits.
     */
    public int blockLength;
    public int packetLength;
    public int multi;
    public int aliveTimeout;
    public int interval;


    public NegotiationReply(int _vers,int _key,int _res,int _blen,int _plen,int _multi,int _aliver,int _inter)
    {
        version = _vers;
        key = _key;
        reservation = _res;
        blockLength = _blen;
        packetLength = _plen;
        multi = _multi;
        aliveTimeout = _aliver;
        interval = _inter;
    }
    public NegotiationReply() 
    {
    }

    public void write(DataOutputStream out) throws IOException 
    {
        out.writeInt(version);
        out.writeInt(key);
        out.writeInt(reservation);
        out.writeInt(blockLength);
        out.writeInt(packetLength);
        out.writeInt(multi);
        out.writeInt(aliveTimeout);
        out.writeInt(interval);
    }

    /**
     * The read order must match write, or every field after the first mismatch would take its
     * neighbour's value.
     */
    public static NegotiationReply read(MessageInputStream in) throws IOException 
    {
        NegotiationReply sr = new NegotiationReply();
        sr.version = in.readFrameType();
        sr.key = in.readFrameType();
        sr.reservation = in.readFrameType();
        sr.blockLength = in.readFrameType();
        sr.packetLength = in.readFrameType();
        sr.multi = in.readFrameType();
        sr.aliveTimeout = in.readFrameType();
        sr.interval = in.readFrameType();
        return sr;
    }

    public int size()  
    {
        return 4*8;
    }
}
