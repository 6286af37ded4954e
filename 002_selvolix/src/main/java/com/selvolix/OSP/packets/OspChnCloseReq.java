/*
 * Holds a channel close request, a virtual channel and a source station, decoded from the stream
 * as two ints in that order.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspChnCloseReq
{
    public int chn; // Virtual channel
    public int fsrc; // Source station

    public OspChnCloseReq(int _chn, int _fsrc)
    {
        chn = _chn;
        fsrc = _fsrc;
    }

    public OspChnCloseReq()
    {}

    public void write(DataOutputStream out) throws IOException
    {}

    /**
     * Reads chn before fsrc; both are plain ints, so swapping the calls would silently swap the
     * fields.
     */
    public static OspChnCloseReq read(OspInputStream in) throws IOException
    {
        OspChnCloseReq cr = new OspChnCloseReq();
        cr.chn = in.readInt_ion();
        cr.fsrc = in.readInt_ion();
        return cr;
    }

    /**
     * Counts the two ints that read consumes: 2 × 4 = 8 bytes.
     */
    int length()
    { return 8; }
}
