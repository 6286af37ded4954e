/*
 * Runs one OSP connection over a non-blocking socket channel. The constructor sets socket options
 * and wraps the channel in an input stream plus reusable block and packet header readers.
 * handShake must succeed before readBlock is used, because only it creates the block writer and
 * the read buffer that readBlock relies on. It negotiates block size, packet size, alive interval
 * and protocol version as server or client, may switch the channel to TLS, and stores the results
 * back into the shared QoS object. readBlock then reads one block at a time, hands message
 * payloads to the listener, answers channel-close requests and skips unknown packets.
 */
package com.selvolix.OSP;

import com.selvolix.OSP.packets.FlowPacket;
import com.selvolix.OSP.packets.Header;
import com.selvolix.OSP.packets.OspChnCloseReq;
import com.selvolix.OSP.packets.OspChnCloseRes;
import com.selvolix.OSP.packets.OspChnOpenReq;
import com.selvolix.OSP.packets.OspChnOpenRes;
import com.selvolix.OSP.packets.OspSckOpenReq;
import com.selvolix.OSP.packets.OspSckOpenRes;
import com.selvolix.OSP.packets.PacketHeader;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.proactor.ASSLSocketChannelOutputStream;
import com.selvolix.proactor.ASocketChannelInputStream;
import com.selvolix.proactor.ASocketChannelOutputStream;
import com.selvolix.proactor.SocketChannelProactor;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.SSLHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public class OspStream {
  /**
   * Shared settings; handShake writes the negotiated block size, alive interval and registration
   * version back into this object.
   */
  protected MkvConnectionQoS qos;
  protected MkvLog log;
  protected OspInputStream in;
  
  /**
   * Null until handShake succeeds.
   */
  private ASocketChannelDTBlockWriter outw;
  private ASocketChannelInputStream   inr;
  /**
   * Reusable header holders; readBlock and readFlowBlock refill them in place for each block and
   * packet.
   */
  private PacketHeader                pHead;
  private Header                      bHead;
  private String                      id;
  private Socket                      s;
  /**
   * Message buffer reused across packets; it grows to fit the largest packet seen and never
   * shrinks.
   */
  private byte[]                      buffer;
  /**
   * The same wrapper is handed to the listener for every message, so its contents change on the
   * next read.
   */
  private InputByteBuffer             dd = new InputByteBuffer();
  private OspStreamListener           listener;
  
  public OspStream(SocketChannel sc, byte[] header,
                      SocketChannelProactor proactor, 
                      MkvConnectionQoS qos, OspStreamListener l) 
   throws IOException {
   
    // A null qos falls back to default settings, so the qos field is never null.
    if (qos != null) {
      this.qos = qos;
    } else {
      this.qos = new MkvConnectionQoS();
    }

    this.log = this.qos.getLog();
    this.listener = l;
      
    s = sc.socket();
    s.setTcpNoDelay(this.qos.isTcp_nodelay());
    s.setSoLinger(false, 0);
    sc.configureBlocking(false);
  
    id = s.getInetAddress().getHostName() + ":" + s.getPort();
    // The negotiation timeout is multiplied by 1000, the same scaling applied later to the alive
    // interval.
    inr = new ASocketChannelInputStream(sc, header,
                                        this.qos.getTcp_buffer(), 
                                        this.qos.getNegtimeout() * 1000);

    in = new OspInputStream(inr);
    pHead = new PacketHeader(in);
    bHead = new Header(in);
  }
  
  public final DataInputStream getInputStream() {
    return in;
  }
  
  public final ASocketChannelDTBlockWriter getOutput() {
    return outw;
  }
  
  public final ASocketChannelInputStream getInput() {
    return inr;
  }
  
  public final boolean handShake(Mkv mkv, MkvConnection conn, 
                                 boolean server, 
                                 SocketChannelProactor proactor) {
    
    boolean aliveReq;
    aliveReq = true;
    // Limits exclude the headers: the block size drops by the 8-byte block header and the packet
    // size by the 12-byte packet header, so a dtblocksize of 8192 gives 8184 and 8172.
    int aliveTime = qos.getCalive();
    int maxBlock  = qos.getDtblocksize() - 8; 
    int maxPacket = maxBlock - 12;
    
    ASocketChannelOutputStream out = null;
    
    try {
      ByteArrayOutputStream baout = new ByteArrayOutputStream(512);
      OspOutputStream aout = new OspOutputStream(baout);
      out = new ASocketChannelOutputStream(s.getChannel(), 
                                           qos.getTcp_buffer());
      
      SSLEngine sslEngine = null;

      if (server) {
        // As server, the peer speaks first with a socket-open request.
        OspSckOpenReq sreq = (OspSckOpenReq)
          in.readFlowBlock(FlowPacket.SCK_OPEN_REQ, bHead, pHead);

        // A zero block length from the peer leaves the local limits as they are; otherwise each
        // side takes the smaller value.
        if (sreq.blen != 0) {
          if (sreq.blen < maxBlock)
            maxBlock = sreq.blen;

          if (sreq.plen < maxPacket)
            maxPacket = sreq.plen;
        }

        // If the two limits end up equal, they are pulled apart. For example, 4096 and 4096 become
        // 4088 and 4076, leaving 12 bytes for the packet header.
        if (maxBlock == maxPacket) {
          maxBlock -= 8;
          maxPacket -= 20;
        }

        // The smaller interval wins, but a requested interval below 10 is forced to 10 (a peer
        // asking for 3 gets 10).
        if (sreq.inter < aliveTime)
          aliveTime = sreq.inter;

        if (sreq.inter < 10) 
          aliveTime = 10;
        
        aout.writeSckOpenRes(new OspSckOpenRes(1, 1, 0,
                             maxBlock, maxPacket, 1, 1, aliveTime));
        // Each message is built in baout, sent in one write, then baout is reset so the next
        // message starts empty.
        out.write(baout.toByteArray());
        baout.reset();

        // The server waits for the channel-open request before sending its channel-open response.
        OspChnOpenReq creq = (OspChnOpenReq)
          in.readFlowBlock(FlowPacket.CHN_OPEN_REQ, bHead, pHead);

        aout.writeChnOpenRes(new OspChnOpenRes(0, 1, 0, 15, 2));
        out.write(baout.toByteArray());
        baout.reset();    
      } else {
        // Registration connections request the configured registration version; all others request
        // version 1.
        aout.writeSckOpenReq(new OspSckOpenReq(conn.isRegistration() ?
              qos.getRegisterClientProtocolVersion() :
              1, 0, maxBlock, maxPacket, 1, 1, aliveTime));
        out.write(baout.toByteArray());
        baout.reset();
            
        OspSckOpenRes sres = (OspSckOpenRes)
          in.readFlowBlock(FlowPacket.SCK_OPEN_RES, bHead, pHead);

        if (sres.blen != 0) {
          if (sres.blen < maxBlock)
            maxBlock = sres.blen;

          if (sres.plen < maxPacket)
            maxPacket = sres.plen;
        }
        
        // The server can turn off alive checking by sending a zero aliver.
        aliveReq = sres.aliver != 0;

        // The client adopts the server's interval unless it is zero, again with a floor of 10.
        if (sres.inter != 0)
          aliveTime = sres.inter;
        
        if (sres.inter != 0 && sres.inter < 10)
          aliveTime = 10;
        
        aout = new OspOutputStream(baout);
        // Version 4 switches to TLS. The plain output is replaced by an SSL one and the engine is
        // given to the input reader, so the channel-open exchange below is encrypted.
        if (sres.vers == 4) {
          sslEngine = SSLHelpers.getClientSSLEngine();

          try {
            SSLHelpers.handShake(s.getChannel(), 
                                 sslEngine);
            
            conn.setActualCipherSuiteString(sslEngine.getSession().getCipherSuite());
            
            out.close();

            out = new ASSLSocketChannelOutputStream(s.getChannel(),  
                                                    qos.getTcp_buffer(),
                                                    sslEngine);
            
            inr.setSSLEngine(sslEngine);
            
          } catch (RuntimeException ex) {
            // On TLS failure the registration version is reset to 1 and the error is rethrown to
            // the outer catch, which logs it, closes the socket and returns false.
            qos.setRegisterClientProtocolVersion(1);
            if (log != null)
              log.add(100, "PSH::Conn[" + id + "] " +
                      "Daemon doesn't support requested protocol level, " +
                      "defaulting to unsecure.");
           
            throw ex;
            
          } catch (SSLException ex) {
            qos.setRegisterClientProtocolVersion(1);
            if (log != null)
              log.add(100, "PSH::Conn[" + id + "] " +
                      "Daemon doesn't support requested protocol level, " +
                      "defaulting to unsecure.");
            throw ex;
          }

        } 
        else if (conn.isRegistration()) {
          // Without TLS, a registration connection logs when the daemon answered a different
          // version, then resets the stored version to 1. Version 3 aborts the handshake.
          if (qos.getRegisterClientProtocolVersion() != sres.vers) {
            if (log != null) {
              log.add(100, "PSH::Conn[" + id + "] " +
                      "Daemon doesn't support requested protocol level, " +
                      "defaulting to unsecure.");
            }
          }
          
          qos.setRegisterClientProtocolVersion(1);

          if (sres.vers == 3) {
            throw new Exception("Unsupported version of daemon " +
                                "registration protocol.");
          }
        }

        conn.setRegisterClientProtocolVersion(sres.vers);

        aout.writeChnOpenReq(new OspChnOpenReq(0, 2));
        out.write(baout.toByteArray());
        baout.reset();

        // The client reads the channel-open response before the shared setup below.
        OspChnOpenRes cres = (OspChnOpenRes)
          in.readFlowBlock(FlowPacket.CHN_OPEN_RES, bHead, pHead);
      } 

      // The 8-byte block header is added back, so readBlock's size check covers the whole block.
      // For example, a negotiated 4088 gives 4096.
      qos.setDtblocksize(maxBlock + 8);
      
      if (log != null) {
        log.add(100, "PSH::Conn[" + id + "] " +
                "Setting max block size: " + qos.getDtblocksize());
      }
      
      qos.setCalive(aliveTime);
      
      buffer = new byte[qos.getTcp_buffer()];
      
      // Socket buffers are only enlarged to the configured size, never shrunk.
      if (s.getSendBufferSize() < qos.getTcp_buffer()) {
        s.setSendBufferSize(qos.getTcp_buffer());
      }

      if (s.getReceiveBufferSize() < qos.getTcp_buffer()) {
        s.setReceiveBufferSize(qos.getTcp_buffer());
      }

      // When TLS is negotiated, the block writer gets the engine too, so it writes through the
      // same session as the input reader.
      if (sslEngine != null) {
        outw = new ASocketChannelDTBlockWriter(mkv, conn, 
                    proactor, s.getChannel(), qos, sslEngine);
      } else {
        outw = new ASocketChannelDTBlockWriter(mkv, conn, 
                    proactor, s.getChannel(), qos);
      }

      // Reads time out after the full interval in milliseconds, while the writer uses half of it.
      // An aliveTime of 30 gives 30000 and 15000, and the log shows the half value.
      if (aliveReq) {
        if (log != null)
          log.add(100, "PSH::Conn[" + id + "] " +
                  "Setting up alive timer: " + (aliveTime*1000/2));
        inr.setTimeout(aliveTime*1000);
        outw.setTimeout(aliveTime*500);
      } else {
        inr.setTimeout(0L);
      }

    } catch (Exception e1) {
      if (log != null)
        log.add(100, "PSH::ERROR Conn[" + id + "] " +
                "Negotiation problem: " + e1.getMessage(), e1);

      closeSocket();
      return false;
    } finally {
      // The handshake output stream is closed on success and failure alike; errors from closing it
      // are ignored.
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
        }
      }
    }
    return true;
    
  }
  
  /**
   * Shutdown and close are in separate try blocks so that a failed shutdown still lets the channel
   * and socket close. Only close errors are logged.
   */
  public final void closeSocket() {
    try {
      s.shutdownInput();
      s.shutdownOutput();
    } catch (IOException ioe) {
    }

    try {
      s.getChannel().close();
      s.close();
      
      if(inr != null) inr.close();

    } catch (IOException ioe) {
      if (log != null)
        log.add(100, "PSH::ERROR Conn[" + id + "] " +
                "Unable to close socket: " + ioe.getMessage());
    }
  }
  
  /**
   * Reads one block: a block header, then npack packets. Each part is checked against the
   * negotiated block size before its body is read.
   */
  public final void readBlock() throws IOException {
    FlowPacket fp;
    int max_size = qos.getDtblocksize();
    
    bHead.read();

    if (bHead.len > max_size)
      throw new IOException("Received a block too large ("
                            + bHead.len + ")");
    
    for (int i=0; i < bHead.npack; ++i) {
      pHead.read();

      if (pHead.len > max_size)
        throw new IOException("Received a packet too large ("
                              + pHead.len + ")");

      switch (pHead.type) {
        // A channel-close request gets a channel-close response for the same channel. The
        // serialized frame is sent with its leading OspPHeader_size bytes skipped, and then the
        // socket is closed.
        case PacketHeader.PACKET_FLOW: // Flow packet
          fp = in.readFlowPacket(pHead.len);
          
          if (fp.type == FlowPacket.CHN_CLOSE_REQ) { // CloseChannelReq
            ByteArrayOutputStream baout = new ByteArrayOutputStream(512);
            OspOutputStream aout = new OspOutputStream(baout);
            aout.writeChnCloseRes(new OspChnCloseRes(((OspChnCloseReq) 
                                                     fp.obj).chn));
            
            outw.writeRawBlock(baout.toByteArray(), DTBlock.OspPHeader_size, baout.size() - DTBlock.OspPHeader_size);
            
            closeSocket();
          }
          break;
        case PacketHeader.PACKET_MSG: // Data packet
          // The buffer grows to fit before readFully so the whole packet lands in one array, and
          // dd exposes exactly pHead.len bytes.
          if (buffer.length < pHead.len) {
            buffer = new byte[pHead.len];
          }

          in.readFully(buffer, 0, pHead.len);
          dd.set(buffer, pHead.len);

          // The listener is called on this thread, and the buffer is reused for the next packet,
          // so it must copy any bytes it keeps.
          listener.packetMessage(dd);
          
          break;
        default:
          // Unknown packet types are skipped by length so the stream stays aligned on the next
          // packet header.
          in.skipBytes(pHead.len);
          break;
      }
    }
  }
  
  public final String getId() {
    return id;
  }

}
