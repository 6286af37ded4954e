/*
 * Writes OSP protocol frames onto a wrapped output stream as big-endian ints through
 * DataOutputStream. Each typed writer first emits a flow header sized from the packet's length()
 * and then lets the packet object serialize its own body to this same stream. A frame is nested: a
 * block header (length, packet count), a packet header (type, channel, length), then the flow type
 * or message class. The block length excludes its own 8 bytes, which matches how OspStream adds 8
 * back when it stores the block size.
 */
package com.selvolix.OSP;

import com.selvolix.OSP.packets.FlowPacket;
import com.selvolix.OSP.packets.OspChnCloseRes;
import com.selvolix.OSP.packets.OspChnOpenReq;
import com.selvolix.OSP.packets.OspChnOpenRes;
import com.selvolix.OSP.packets.OspSckAlive;
import com.selvolix.OSP.packets.OspSckOpenReq;
import com.selvolix.OSP.packets.OspSckOpenRes;
import com.selvolix.OSP.packets.PacketHeader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OspOutputStream extends DataOutputStream {
  
  public OspOutputStream (OutputStream o) {
    super(o);
  }
  
  /**
   * The length passed to the header must equal the bytes that sa.write emits, because the reader
   * sizes the packet from it.
   */
  public final void writeAlive(OspSckAlive sa) throws IOException {
    writeFlowHeader(FlowPacket.SCK_ALIVE, sa.length());
    sa.write(this);
  }
  
  public final void writeSckOpenReq(OspSckOpenReq sr) throws IOException {
    writeFlowHeader(FlowPacket.SCK_OPEN_REQ, sr.length());
    sr.write(this);
  }
  
  public final void writeSckOpenRes(OspSckOpenRes sr) throws IOException {
    writeFlowHeader(FlowPacket.SCK_OPEN_RES, sr.length());
    sr.write(this);
  }
  
  public final void writeChnOpenReq(OspChnOpenReq cr) throws IOException {
    writeFlowHeader(FlowPacket.CHN_OPEN_REQ, cr.length());
    cr.write(this);
  }
  
  public final void writeChnOpenRes(OspChnOpenRes cr) throws IOException {
    writeFlowHeader(FlowPacket.CHN_OPEN_RES, cr.length());
    cr.write(this);
  }
  
  public final void writeChnCloseRes(OspChnCloseRes cr) throws IOException {
    writeFlowHeader(FlowPacket.CHN_CLOSE_RES, cr.length());
    cr.write(this);
  }
  
  /**
   * Two ints: the byte count that follows this header, then the number of packets in the block.
   */
  public final void writeBlockHeader(int len, int npack) throws IOException {
    writeInt(len);
    writeInt(npack);
  }
  
  public final void writePacketHeader(int type, int chn, int len)
   throws IOException {
    writeInt(type);
    writeInt(chn);
    writeInt(len);
  }
  
  /**
   * Always one packet per block. For example, with a body of len 20 the block length is 36 (a
   * 12-byte packet header, a 4-byte type and 20 body bytes), and the packet length is 24.
   */
  public final void writeFlowHeader(int type, int len) throws IOException {
    writeBlockHeader(len + 16, 1);
    // Flow packets go on channel 0, and their packet length counts the 4-byte flow type as well as
    // the body.
    writePacketHeader(PacketHeader.PACKET_FLOW, 0, len + 4);
    writeInt(type);
  }
  
  public final void writeMsgHeader(int len, byte cls) throws IOException {
    // Messages use channel 1. len is written unchanged as the packet length, so the class byte
    // written next falls inside it, and the block adds only the 12-byte packet header.
    writeBlockHeader(len + 12, 1);
    writePacketHeader(PacketHeader.PACKET_MSG, 1, len);
    writeByte(cls);
  }

}
