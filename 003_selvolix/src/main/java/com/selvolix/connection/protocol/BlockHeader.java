/*
 * Holds a block's two header values, blockLength then packetCount, read in that order from the
 * shared input stream; each read overwrites them, so one instance serves every block.
 */
package com.selvolix.connection.protocol;

import com.selvolix.connection.MessageInputStream;

import java.io.IOException;

/**
 * This class implements the block header of the protocol.
 */
public final class BlockHeader
{
    public int blockLength;
    public int packetCount;
    public MessageInputStream input;

    public BlockHeader(MessageInputStream in) 
    {
        input = in;
    }

    public void read() throws IOException
    {
        blockLength = input.readFrameType();
        packetCount = input.readFrameType();
    }
    
}
