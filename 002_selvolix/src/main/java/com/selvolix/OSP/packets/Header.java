/*
 * Reads a two-int header from an OspInputStream, len before npack, so the stream must sit at the
 * header's first int.
 */
package com.selvolix.OSP.packets;

import com.selvolix.OSP.OspInputStream;

import java.io.IOException;

public final class Header
{
    public int len;
    public int npack;
    public OspInputStream in;

    public Header(OspInputStream in)
    { this.in = in; }

    public void read() throws IOException
    {
        len = in.readInt_ion();
        npack = in.readInt_ion();
    }
}
