/*
 * Encodes and decodes a socket open request of seven ints: version, key, message and probe buffer
 * sizes, multistation flag, aliver and inter. write and read walk the fields in one fixed order,
 * and length() reports the byte count write produces.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspSckOpenReq
{
    public int vers; // Socket version
    public int key; // Password for connection
    public int blen; // Buffer size for messages
    public int plen; // Buffer size for probes
    public int multi; // 1 For multistation
    public int aliver;
    public int inter; // To be ignored

    public OspSckOpenReq(int _vers, int _key, int _blen,
            int _plen, int _multi, int _aliver, int _inter)
    {
        vers = _vers;
        key = _key;
        blen = _blen;
        plen = _plen;
        multi = _multi;
        aliver = _aliver;
        inter = _inter;
    }

    public OspSckOpenReq()
    {}

    /**
     * Emits all seven fields as 4-byte big-endian ints; inter is still sent even though it is
     * marked to be ignored, so the layout stays at seven slots.
     */
    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(vers);
        out.writeInt(key);
        out.writeInt(blen);
        out.writeInt(plen);
        out.writeInt(multi);
        out.writeInt(aliver);
        out.writeInt(inter);
    }

    public static OspSckOpenReq read(OspInputStream in)
        throws IOException
    {
        OspSckOpenReq sr = new OspSckOpenReq();
        sr.vers = in.readInt_ion();
        sr.key = in.readInt_ion();
        sr.blen = in.readInt_ion();
        sr.plen = in.readInt_ion();
        sr.multi = in.readInt_ion();
        sr.aliver = in.readInt_ion();
        sr.inter = in.readInt_ion();
        return sr;
    }

    /**
     * 7 ints × 4 bytes = 28, matching write.
     */
    public int length()
    { return 28; }
}
