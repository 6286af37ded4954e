/*
 * Reads protocol frames from a byte stream. readExpected consumes a block header and a packet
 * header, then readFrame reads a 4-byte type and lets the matching protocol class parse the body.
 * For unknown types the body is skipped using the packet length, which keeps the stream aligned on
 * the next frame, and the Frame gets a null body.
 */
package com.selvolix.connection;

import com.selvolix.connection.protocol.BlockHeader;
import com.selvolix.connection.protocol.ChannelAck;
import com.selvolix.connection.protocol.ChannelStatus;
import com.selvolix.connection.protocol.ErrorReport;
import com.selvolix.connection.protocol.Frame;
import com.selvolix.connection.protocol.NegotiationReply;
import com.selvolix.connection.protocol.NegotiationRequest;
import com.selvolix.connection.protocol.PacketHeader;
import com.selvolix.connection.protocol.RegistrationRequest;
import com.selvolix.connection.protocol.TimeoutNotice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessageInputStream extends DataInputStream {

	private byte[] headerBuf=new byte[4];
	
    public MessageInputStream(InputStream input) {
    	super(input);    	
    }
    
    /**
     * Read a big-endian 32-bit integer from the stream
     */
    public final int readFrameType() throws java.io.IOException
    {
    	readFully(headerBuf, 0, 4);
        // Each byte is masked to 0..255 before shifting so sign extension cannot corrupt the
        // result; bytes 0,0,0,4 give 4.
        return ((headerBuf[0] & 0xFF) << 24) + 
        					 ((headerBuf[1] & 0xFF) << 16) + 
        					 ((headerBuf[2] & 0xFF) <<  8) + 
        					 ((headerBuf[3] & 0xFF) <<  0) ;
    }
    
    public final Frame readFrame(int len) throws IOException {
        Frame fp=new Frame();
        fp.type=readFrameType();

        switch(fp.type) {
        case 1:
            fp.body=NegotiationRequest.read(this);
            break;
        case 2:
            fp.body=NegotiationReply.read(this);
            break;
        case 3:
            fp.body=TimeoutNotice.read(this);
            break;
        case 4:
            fp.body=ChannelStatus.read(this);
            break;
        case 5:
            fp.body=RegistrationRequest.read(this);
            break;
        case 6:
            fp.body=ChannelAck.read(this);
            break;
        case 8:
            fp.body=ErrorReport.read(this);
            break;
        default:
            fp.body=null;
            // len counts the 4 type bytes just read, so len-4 is the body; len 20 skips 16 bytes.
            skipBytes(len-4);
            break;
        }
        return fp;
    }

    public final Object readExpected(int expect, BlockHeader blockHeader, PacketHeader packetHeader) throws IOException
    {
        blockHeader.read();
        packetHeader.read();
        Frame fp=readFrame(packetHeader.length);
        // A frame of another type is still fully consumed but returned as null.
        return expect==fp.type ? fp.body:null;
    }    
}
