/*
 * Carries a channel close response holding one global channel number, written as a single 4-byte
 * int, the 4 that length() reports.
 */
package com.selvolix.OSP.packets;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspChnCloseRes
{
    public int chn; // Global channel number

    public OspChnCloseRes(int _chn)
    { chn = _chn; }

    public OspChnCloseRes()
    {}

    public void write(DataOutputStream out) throws IOException
    { out.writeInt(chn); }

    public int length()
    { return 4; }
}
