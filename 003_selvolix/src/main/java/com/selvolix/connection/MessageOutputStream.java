/*
 * Writes control messages in the layout MessageInputStream reads. Each message gets an 8-byte
 * frame header of length and packet count, then a 12-byte sub-header of type, channel and length.
 * A 4-byte message type comes next, followed by the body each protocol class writes itself.
 * writeClassHeader writes a data-packet prefix that ends in one class byte instead of a message
 * type.
 */
package com.selvolix.connection;

import com.selvolix.connection.protocol.ChannelSelect;
import com.selvolix.connection.protocol.ChannelStatus;
import com.selvolix.connection.protocol.NegotiationReply;
import com.selvolix.connection.protocol.NegotiationRequest;
import com.selvolix.connection.protocol.PacketHeader;
import com.selvolix.connection.protocol.RegistrationRequest;
import com.selvolix.connection.protocol.TimeoutNotice;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MessageOutputStream extends DataOutputStream {

    public MessageOutputStream(OutputStream o) {
        super(o);
    }

    public final void write(TimeoutNotice sa) throws IOException {
        writeMessageHeader(3,sa.size());
        sa.write(this);
    }

    public final void write(NegotiationRequest sr) throws IOException {
        writeMessageHeader(1,sr.size());
        sr.write(this);
    }

    public final void write(NegotiationReply sr) throws IOException {
        writeMessageHeader(2,sr.size());
        sr.write(this);
    }
    
    public final void write(ChannelStatus cr) throws IOException {
        writeMessageHeader(4,cr.size());
        cr.write(this);
    }

    public final void write(RegistrationRequest cr) throws IOException {
        writeMessageHeader(5,cr.size());
        cr.write(this);
    }

    public final void write(ChannelSelect cr) throws IOException {
        writeMessageHeader(7,cr.size());
        cr.write(this);
    }

    public final void writeFrameHeader(int len, int npack) throws IOException {
        writeInt(len);
        writeInt(npack);
    }

    public final void writeSubHeader(int type, int chn, int len) throws IOException {

        writeInt(type);
        writeInt(chn);
        writeInt(len);
    }

    public final void writeMessageHeader(int type, int len) throws IOException {
        // first include frame header fields (8 bytes),
        // then sub header fields (12 bytes),
        // then msg type (4 bytes)
        writeFrameHeader(len+16,1);
        // The sub-header length covers the type int plus the body, and the frame length adds the
        // 12-byte sub-header: a 40-byte body gives 44 here and 56 in the frame header.
        writeSubHeader(PacketHeader.TYPE_CONTROL,0,len+4);
        writeInt(type);
    }

    public final void writeClassHeader(int len, byte cls) throws IOException {

        // The frame length is len plus the 12-byte sub-header, and the sub-header carries len
        // itself: len 10 gives 22 and 10.
        writeFrameHeader(len+12,1);
        writeSubHeader(PacketHeader.TYPE_DATA,1,len);
        writeByte(cls);
    }

}
