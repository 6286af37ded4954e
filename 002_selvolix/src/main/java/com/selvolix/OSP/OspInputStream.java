/*
 * Reads OSP control packets from a byte stream. readFlowBlock consumes the outer Header and
 * PacketHeader. readFlowPacket then reads a big-endian type code and passes the stream to that
 * packet type's own reader. The caller gets the decoded object only when its type matches the
 * expected one.
 */
package com.selvolix.OSP;

import com.selvolix.OSP.packets.FlowPacket;
import com.selvolix.OSP.packets.Header;
import com.selvolix.OSP.packets.OspChnCloseReq;
import com.selvolix.OSP.packets.OspChnOpenReq;
import com.selvolix.OSP.packets.OspChnOpenRes;
import com.selvolix.OSP.packets.OspProtError;
import com.selvolix.OSP.packets.OspSckAlive;
import com.selvolix.OSP.packets.OspSckOpenReq;
import com.selvolix.OSP.packets.OspSckOpenRes;
import com.selvolix.OSP.packets.PacketHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OspInputStream extends DataInputStream
{
    private byte[] int_buf = new byte[4];
    
    public OspInputStream(InputStream i)
    {
        super(i);
    }
    
    /**
     * Big-endian decode into a reused 4-byte buffer, e.g. bytes 00 00 01 02 give 258. readFully
     * throws EOFException if the stream ends first.
     */
    public final int readInt_ion() throws IOException
    {
        readFully(int_buf, 0, 4);
        return ((int_buf[0] & 0xff) << 24) +
            ((int_buf[1] & 0xff) << 16) +
            ((int_buf[2] & 0xff) << 8) +
            ((int_buf[3] & 0xff) << 0);
    }

    public final FlowPacket readFlowPacket(int len) throws IOException
    {
        FlowPacket fp = new FlowPacket();
        fp.type = readInt_ion();
        switch(fp.type) 
        {
        case FlowPacket.SCK_OPEN_REQ:
            OspSckOpenReq sreq = OspSckOpenReq.read(this);
            fp.obj = sreq;
            break;
        case FlowPacket.SCK_OPEN_RES:
            OspSckOpenRes sres = OspSckOpenRes.read(this);
            fp.obj = sres;
            break;
        case FlowPacket.SCK_ALIVE:
            OspSckAlive sa = OspSckAlive.read(this);
            fp.obj = sa;
            break;
        case FlowPacket.CHN_OPEN_REQ:
            OspChnOpenReq creq = OspChnOpenReq.read(this);
            fp.obj = creq;
            break;
        case FlowPacket.CHN_OPEN_RES:
            OspChnOpenRes cres = OspChnOpenRes.read(this);
            fp.obj = cres;
            break;
        case FlowPacket.CHN_CLOSE_REQ:
            OspChnCloseReq ccreq = OspChnCloseReq.read(this);
            fp.obj = ccreq;
            break;
        case FlowPacket.PROT_ERR:
            OspProtError pe = OspProtError.read(this);
            fp.obj = pe;
            break;
        default:
            fp.obj = null;
            // len includes the 4-byte type code already read, so skipping len-4 bytes leaves the
            // stream at the next packet.
            skipBytes(len-4);
            break;
        }
        return fp;
    }
    
    public final Object readFlowBlock(int expect, Header h, PacketHeader ph) throws IOException
    {
        // Order matters: both headers must be consumed before the packet body, and ph.len gives
        // the body's length.
        h.read();
        ph.read();
        FlowPacket fp = readFlowPacket(ph.len);
        // A mismatched type still consumes the whole packet and yields null, the same as an
        // unknown one.
        return expect == fp.type ? fp.obj : null;
    }
}
