/*
 * Reads a three-int packet header from an OspInputStream, type, channel and length in that order;
 * the constants give type code 1 for flow packets and 4 for message packets.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.IOException;

public final class PacketHeader
{
    public int type;
    public int chn;
    public int len;
    public OspInputStream in;

    public static final int PACKET_FLOW = 0x0001;
    public static final int PACKET_MSG = 0x0004;

    public PacketHeader(OspInputStream in)
    { this.in = in; }

    public void read() throws IOException
    {
        type = in.readInt_ion();
        chn = in.readInt_ion();
        len = in.readInt_ion();
    }
}
