/*
 * Encodes and decodes a socket open response of eight ints. It follows the request layout but adds
 * res after key, holding the key echo plus a result where non-zero signals a key problem. write
 * and read share one order, and length() gives the written size.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspSckOpenRes
{
    public int vers; // Version of socket
    public int key; // Echo
    public int res; // Non zero means problem with key
    public int blen; // Max buffer length in bytes
    public int plen; // Max probe length in bytes
    public int multi; // 1 For multistation
    public int aliver;
    public int inter; // ignore

    public OspSckOpenRes(int _vers, int _key, int _res,
            int _blen, int _plen, int _multi, int _aliver, int _inter)
    {
        vers = _vers;
        key = _key;
        res = _res;
        blen = _blen;
        plen = _plen;
        multi = _multi;
        aliver = _aliver;
        inter = _inter;
    }

    public OspSckOpenRes()
    {}

    /**
     * Order is vers, key, res, blen, plen, multi, aliver, inter; since res sits third, the
     * request's field order cannot be reused here.
     */
    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(vers);
        out.writeInt(key);
        out.writeInt(res);
        out.writeInt(blen);
        out.writeInt(plen);
        out.writeInt(multi);
        out.writeInt(aliver);
        out.writeInt(inter);
    }

    public static OspSckOpenRes read(OspInputStream in)
        throws IOException
    {
        OspSckOpenRes sr = new OspSckOpenRes();
        sr.vers = in.readInt_ion();
        sr.key = in.readInt_ion();
        sr.res = in.readInt_ion();
        sr.blen = in.readInt_ion();
        sr.plen = in.readInt_ion();
        sr.multi = in.readInt_ion();
        sr.aliver = in.readInt_ion();
        sr.inter = in.readInt_ion();
        return sr;
    }

    /**
     * 8 ints × 4 bytes = 32, one int more than the 28-byte request.
     */
    public int length()
    { return 32; }
}
