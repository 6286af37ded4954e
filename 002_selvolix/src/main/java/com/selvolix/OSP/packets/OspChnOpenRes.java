/*
 * Encodes and decodes a channel open response of five ints in the fixed order res, chn, gchn, to,
 * fsrc; write and read must stay in step, or values land in the wrong fields.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspChnOpenRes
{
    public int res;
    public int chn;
    public int gchn;
    public int to;
    public int fsrc;

    public OspChnOpenRes(int _res, int _chn,
            int _gchn, int _to, int _fsrc)
    {
        res = _res;
        chn = _chn;
        gchn = _gchn;
        to = _to;
        fsrc = _fsrc;
    }

    public OspChnOpenRes()
    {}

    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(res);
        out.writeInt(chn);
        out.writeInt(gchn);
        out.writeInt(to);
        out.writeInt(fsrc);
    }

    /**
     * Five ints of 4 bytes each from writeInt: 5 × 4 = 20; adding a field means raising this count
     * too.
     */
    public int length()
    { return 20; }

    /**
     * Fills a new object field by field in the same order write emits them.
     */
    public static OspChnOpenRes read(OspInputStream in)
        throws IOException
    {
        OspChnOpenRes cr = new OspChnOpenRes();
        cr.res = in.readInt_ion();
        cr.chn = in.readInt_ion();
        cr.gchn = in.readInt_ion();
        cr.to = in.readInt_ion();
        cr.fsrc = in.readInt_ion();
        return cr;
    }
}
