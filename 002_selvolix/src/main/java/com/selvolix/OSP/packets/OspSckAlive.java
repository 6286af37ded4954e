/*
 * Carries a socket keep-alive packet with the single int field to, written with writeInt and read
 * back through readInt_ion.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OspSckAlive
{
    public int to;

    public OspSckAlive(int _to)
    { to = _to; }

    public OspSckAlive()
    {}

    public void write(DataOutputStream out) throws IOException
    { out.writeInt(to); }

    /**
     * One 4-byte int gives 4 bytes.
     */
    public int length()
    { return 4; }

    public static OspSckAlive read(OspInputStream in)
        throws IOException
    {
        OspSckAlive sa = new OspSckAlive();
        sa.to = in.readInt_ion();
        return sa;
    }
}
