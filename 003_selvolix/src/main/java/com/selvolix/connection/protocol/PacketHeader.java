/*
 * Header in front of each packet: type, channel and length, read in that order into fields that
 * are reused. PshConnection handles the two types defined here and skips any other type by its
 * length.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.IOException;

/**
 * This class implements the packet header of the protocol.
 */
public final class PacketHeader
{
    /**
     * Types are compared by exact value in a switch, so a type that combines both values is
     * handled as neither.
     */
    public static final int TYPE_CONTROL    = 1;
    public static final int TYPE_DATA       = 1<<2;

    public int type;
    public int channel;
    public int length;
    public MessageInputStream input;

    public PacketHeader(MessageInputStream in) 
    {
        input = in;
    }

    public void read() throws IOException
    {
        type = input.readFrameType();
        channel = input.readFrameType();
        length = input.readFrameType();
    }
}
