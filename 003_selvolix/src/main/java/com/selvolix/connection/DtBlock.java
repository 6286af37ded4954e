/*
 * Builds one outgoing block in a heap buffer. The first 8 bytes of each buffer are reserved for a
 * header holding the payload byte count and message count, followed by the appended messages.
 * tryAppendPacket prefixes each message with a 12-byte packet header, while tryAppendRaw copies
 * bytes as given. swapBuffer writes the current buffer's header, installs a replacement positioned
 * after its header and resets the counters, so each buffer leaves with counts matching its
 * contents.
 */
package com.selvolix.connection;

import java.nio.ByteBuffer;

final class DtBlock {

	private ByteBuffer buffer;
    private int		payloadBytes;
    
    private int		msgCount;
    private int 	headerOffset=0;
    
    /**
     * Reused for every packet; only the last four bytes change, receiving the big-endian length.
     */
    private final byte[] packetHeader={
        0,0,0,4,  // Type
        0,0,0,1,  // Channel
        0,0,0,0   // Length, filled in per packet
    };
   
    DtBlock(int blockSize)
    {
        buffer=ByteBuffer.allocate(blockSize);
        buffer.clear();
        buffer.position(8);
    }
    
    boolean isEmpty() {
        return msgCount==0;
    }
    
    final ByteBuffer swapBuffer(ByteBuffer newblock)
    {
        ByteBuffer res=buffer;
        writeHeader();
        newblock.clear();
        newblock.position(8);
        buffer=newblock;
        headerOffset=0;
        return res;
    }
    
    final void writeHeader()
    {
    	// An empty block leaves its reserved header unwritten and its counters at zero.
    	if(msgCount<=0)
    		return;
        buffer.putInt(headerOffset,payloadBytes);
        buffer.putInt(headerOffset+4,msgCount);
        payloadBytes=0;
        msgCount=0;
    }
    
    /**
     * Buffer a raw message
     * (Header is not appended)
     */
    final boolean tryAppendRaw(byte[] data, int off,int len)
    {
        if(data!=null && len<=buffer.remaining())
        {
            buffer.put(data,off,len);
            payloadBytes+=len;
            msgCount++;
            return true;
        } 
        else
            return false;
    }

    /**
     * Buffer a TCP packet
     */
    final boolean tryAppendPacket(byte[] data, int off,int len)
    {
        // Needs room for header and data: len 100 needs 112 bytes remaining.
        if(data!=null && len+12<=buffer.remaining())
        {
            // write normal packed header
            packetHeader[8]=(byte) ((len >> 24) & 0xFF);
            packetHeader[9]=(byte) ((len >> 16) & 0xFF);
            packetHeader[10]=(byte) ((len >>  8) & 0xFF);
            packetHeader[11]=(byte) ((len >>  0) & 0xFF);

            buffer.put(packetHeader);
            buffer.put(data,off,len);
            payloadBytes+=len+12;
            msgCount++;
            return true;
        } 
        else
            return false;
    }
    
    public int getMsgCount(){
        return msgCount;
    }
    
    public int getPayloadBytes(){
        return payloadBytes;
    }
    
    public int getPosition(){
        return buffer.position();
    }

}
