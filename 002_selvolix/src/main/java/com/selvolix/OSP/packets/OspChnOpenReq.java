/*
 * Encodes and decodes a channel open request of two ints, chn then fsrc; write and read use the
 * same order, so an object written and read back keeps its fields.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspChnOpenReq
{
    public int chn;
    public int fsrc;

    public OspChnOpenReq(int _chn, int _fsrc)
    {
        chn = _chn;
        fsrc = _fsrc;
    }

    public OspChnOpenReq()
    {}

    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(chn);
        out.writeInt(fsrc);
    }

    public static OspChnOpenReq read(OspInputStream in)
        throws IOException
    {
        OspChnOpenReq cr = new OspChnOpenReq();
        cr.chn = in.readInt_ion();
        cr.fsrc = in.readInt_ion();
        return cr;
    }

    /**
     * Two ints from writeInt at 4 bytes each: 2 × 4 = 8.
     */
    public int length()
    { return 8; }
}
