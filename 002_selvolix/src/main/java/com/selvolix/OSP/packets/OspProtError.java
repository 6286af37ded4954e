/*
 * Holds a protocol error report, a global channel number and an error number, written and read as
 * two ints with chn first.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspProtError
{
    public int chn; // Global channel number
    public int err; // Error number

    public OspProtError(int _chn, int _err)
    {
        chn = _chn;
        err = _err;
    }

    public OspProtError()
    {}

    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(chn);
        out.writeInt(err);
    }

    /**
     * chn and err are 4-byte ints, so 2 × 4 = 8 bytes.
     */
    public int length()
    { return 8; }

    /**
     * Reads in the order write emits them, chn then err.
     */
    public static OspProtError read(OspInputStream in)
        throws IOException
    {
        OspProtError pe = new OspProtError();
        pe.chn = in.readInt_ion();
        pe.err = in.readInt_ion();
        return pe;
    }
}
