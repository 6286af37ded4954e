/*
 * Wraps a non-blocking socket channel, runs a handshake that agrees block size, packet size and
 * keep-alive interval with the peer, and then reads framed blocks and hands their data packets to
 * a listener. The constructor builds the read chain: SocketInputStream, then MessageInputStream,
 * with one BlockHeader and one PacketHeader both reading from that stream. negotiate must succeed
 * before readMessages, isSecure or getCipherSuite2 are called, because it allocates the read
 * buffer and the BufferedSocketWriter data channel they use. On the client side a reply of version
 * 4 upgrades the socket to SSL, and other replies pass through fallback checks that refuse clear
 * text when a non-zero security level is configured. The static insecurePeers set is shared by
 * every instance and remembers peers whose SSL handshake failed.
 */
package com.selvolix.connection;

import com.selvolix.connection.protocol.BlockHeader;
import com.selvolix.connection.protocol.ChannelAck;
import com.selvolix.connection.protocol.ChannelSelect;
import com.selvolix.connection.protocol.ChannelStatus;
import com.selvolix.connection.protocol.Frame;
import com.selvolix.connection.protocol.NegotiationReply;
import com.selvolix.connection.protocol.NegotiationRequest;
import com.selvolix.connection.protocol.PacketHeader;
import com.selvolix.connection.protocol.RegistrationRequest;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv.MkvProperties;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.net.Proactor;
import com.selvolix.net.SocketInputStream;
import com.selvolix.net.SocketOutputStream;
import com.selvolix.net.SslOutputStream;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.SslUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * Class that implements an active connection.
 *
 */
public class PshConnection
{
   /**
    * Replaced by a default instance when the constructor gets null; negotiate writes the agreed
    * block size and alive interval back into it, and readMessages uses that block size as its
    * limit.
    */
   protected MkvConnectionQoS qos;
   protected MkvLog log;
   protected MessageInputStream input;

   /**
    * Null until negotiate succeeds; readMessages sends ChannelSelect replies through it.
    */
   private BufferedSocketWriter dataChannel;
   private SocketInputStream transport;
   /**
    * Both headers are single instances whose fields are overwritten on each read, so their values
    * only hold until the next block or packet.
    */
   private PacketHeader packetHeader;
   private BlockHeader blockHeader;
   
   private String connectionName;
   
   private Socket socket;
   /**
    * Sized to the TCP buffer in negotiate and replaced by a larger array in readMessages whenever
    * a data packet does not fit.
    */
   private byte[] buffer;
   /**
    * One reader reused for every data packet, pointed at the shared buffer, so its contents change
    * when the next packet arrives.
    */
   private BinaryReader message = new BinaryReader();
   private MessageListener listener;
   private MkvPlatform platform;
   private MkvProperties properties;
   private String componentName;
 
    /**
     * Constructor of PshConnection.
     * @param sc the <i>SocketChannel</i> use to handle the connection.
     * @param _data the socket read buffer.
     * @param _proactor not used.
     * @param _qos the connection quality of service parameters.
     * @param messageListener interface to deliver messages.
     * @param resolver not used.
     * @throws IOException this exception is thrown when an I/O error occurs during the execution.
     */
    public PshConnection(SocketChannel sc,byte[] _data,Proactor _proactor,
                         MkvConnectionQoS _qos,MessageListener messageListener,
                         Mkv.AddressFormatter resolver, MkvPlatform platform, MkvProperties properties) throws IOException
    {
        // A null QoS falls back to a default instance, so the rest of the class never checks qos
        // for null.
        if (_qos==null)
            qos = new MkvConnectionQoS();
        else
            qos = _qos;

        log = qos.getLog();
        listener = messageListener;
        socket = sc.socket();
        socket.setTcpNoDelay(qos.isTcp_nodelay());
        socket.setSoLinger(false,0);
        // Non-blocking mode means reads and writes go through SocketInputStream and
        // SocketOutputStream, which take the channel rather than blocking socket streams.
        sc.configureBlocking(false);
        this.platform = platform;
        this.properties = properties;
        this.componentName = properties.getComponentName();
        // Label of the form localAddress:localPort::remoteHost:remotePort, used in every log line
        // of this connection.
        connectionName = socket.getLocalAddress() + ":" + socket.getLocalPort() + "::" + 
                         socket.getInetAddress().getHostName() + ":" + 
                         socket.getPort();
        
        // The negotiation timeout is given in seconds and converted to milliseconds, e.g. 30
        // becomes 30000; negotiate later replaces it with the keep-alive timeout or 0.
        transport = new SocketInputStream(sc, _data, qos.getTcp_buffer(), qos.getNegtimeout()*1000);
        input      = new MessageInputStream(transport);
        packetHeader = new PacketHeader(input);
        blockHeader = new BlockHeader(input);
    }

    public final DataInputStream getInput() {
        return input;
    }

    public final BufferedSocketWriter getDataChannel() {
        return dataChannel;
    }

    public final SocketInputStream getTransport() {
        return transport;
    }

    /**
     * Static and concurrent, so every connection in the process reads and adds to the same set; a
     * peer listed here is no longer offered version 4 unless a non-zero security level forces it.
     */
    public static ConcurrentSkipListSet<String> insecurePeers = new ConcurrentSkipListSet<String>(); 
    
    /**
     * This method execute the negotiation protocol.
     * @param mkv the Mkv instance.
     * @param conn the connection being negotiated.
     * @param server true if it is a server channel.
     * @param _proactor the <i>Proactor</i> passed to the data channel.
     * @return the negotiation protocol result.
     */
    public final boolean negotiate(Mkv mkv, MkvConnection conn, boolean server, Proactor _proactor) 
    {
        // Keep-alive is on by default; only the client branch can turn it off, when the server's
        // reply has aliveTimeout 0.
        boolean aliveReq = true;
        int aliveTime = qos.getCalive();
        // Block and packet limits start from the configured block size, e.g. 16384 gives maxBlock
        // 16376 and maxPacket 16364; the 8 is added back once negotiation ends.
        int maxBlock = qos.getDtblocksize()-8;
        int maxPacket = maxBlock-12;
        SocketOutputStream out = null;
        
        try
        {
            // construct output structures
            ByteArrayOutputStream baout = new ByteArrayOutputStream(512);
            MessageOutputStream aout = new MessageOutputStream(baout);
            out = new SocketOutputStream(socket.getChannel(), qos.getTcp_buffer());
            String peerName = conn.getRemoteComponent();
            // Version 1 means a clear connection; version 4 asks for SSL when the peer is
            // configured for it and has not already failed an SSL handshake, or whenever the
            // security level is non-zero.
            int clientLoginProtocolVersion = 1;
            if( mkv.getProperties().isConnectionPeerSSL(peerName) && !insecurePeers.contains(peerName))
                clientLoginProtocolVersion = 4;
            
            if (0 != mkv.getProperties().getSecurityLevel())
                clientLoginProtocolVersion = 4;

            SSLEngine sslEngine = null;
            if (server)
            {
                // negotiate
                NegotiationRequest sreq = (NegotiationRequest)input.readExpected(1, 
                                                                                blockHeader,packetHeader);
                
                // A blockLength of 0 from the client means both lengths are ignored; otherwise
                // each limit becomes the smaller of the two sides' values.
                if (sreq.blockLength!=0)
                {
                    if (sreq.blockLength<maxBlock)
                        maxBlock = sreq.blockLength;                        
                    if (sreq.packetLength<maxPacket)
                        maxPacket = sreq.packetLength;
                }
                // When the limits came out equal, both are lowered, e.g. 1000 and 1000 become 992
                // and 980.
                if (maxBlock==maxPacket)
                { 
                    maxBlock-=8;
                    maxPacket-=20;
                }
                // The smaller of the local and requested intervals wins, but a request under 10
                // forces 10: a request of 30 against a local 60 gives 30, and a request of 3 gives
                // 10.
                if (sreq.interval<aliveTime)
                    aliveTime = sreq.interval;
                if (sreq.interval<10)
                    aliveTime = 10;

                // send result
                aout.write(new NegotiationReply(1,1,0,
                                                maxBlock,maxPacket,
                                                1,
                                                1,
                                                aliveTime));
                // Each message is serialized into baout, sent, and the buffer reset so the next
                // message does not resend earlier bytes.
                out.write(baout.toByteArray());
                baout.reset();

                
                // Read channel status request
                ChannelStatus creq = (ChannelStatus)input.readExpected(4, 
                                                                       blockHeader,packetHeader);
                
                // Register channel
                aout.write(new RegistrationRequest(0,1, 0, 15, 2));
                out.write(baout.toByteArray());
                baout.reset();
            }
            else
            {
                // send request

                aout.write(new NegotiationRequest(conn.isRegistration()?qos.getRegisterClientProtocolVersion():clientLoginProtocolVersion,0,
                                                  maxBlock,maxPacket,
                                                  1,
                                                  1,
                                                  aliveTime));
                out.write(baout.toByteArray());
                baout.reset();
                
                // read result
                NegotiationReply sres = (NegotiationReply)input.readExpected(2, 
                                                                            blockHeader,packetHeader);
                if (sres.blockLength!=0) {
                    if (sres.blockLength<maxBlock)
                        maxBlock = sres.blockLength;
                    if (sres.packetLength<maxPacket)
                        maxPacket = sres.packetLength;
                }
                // The server's interval replaces the local one, and anything under 10, including
                // 0, becomes 10.
                aliveReq = sres.aliveTimeout!=0;
                if (sres.interval!=0)
                    aliveTime = sres.interval;
                if (sres.interval<10)
                    aliveTime = 10;
                
                aout = new MessageOutputStream(baout);

                // Version 4 switches the socket to SSL and replaces out with an encrypting stream,
                // so the ChannelStatus below is sent encrypted.
                if( sres.version == 4 )
                {
                    sslEngine = SslUtils.createClientEngine(platform, properties);
                    out = upgradeToSsl(conn, out, sslEngine, true);
                }                
                else if( conn.isRegistration() )
                {
                    // Any other version on a registration connection forces clear registration,
                    // and this throws when the security level is non-zero or the reply is version
                    // 3.
                    handleDaemonFallback(conn, sres.version);
                }
                else
                {
                    // Non-registration peers that answered without SSL are accepted only when the
                    // security level is 0; otherwise an exception ends negotiation.
                    checkSecurityFallback(conn, true);
                }

                conn.setRegisterClientProtocolVersion(sres.version);
                     
                // register on channel    
                aout.write(new ChannelStatus(0,2));
                out.write(baout.toByteArray());
                baout.reset();
                
                // Read registration
                RegistrationRequest registration = (RegistrationRequest)input.readExpected(5, 
                                                                                blockHeader,packetHeader);
            }
            
            // adjust values
            qos.setDtblocksize(maxBlock+8);
            if(log!=null)log.add(100,"PSH::Conn["+connectionName+"] Setting max block size: "+
                                 qos.getDtblocksize());
            qos.setCalive(aliveTime);

            buffer = new byte[qos.getTcp_buffer()];
            // Socket buffers are only enlarged to the QoS size, never shrunk.
            if (socket.getSendBufferSize()<qos.getTcp_buffer())
                socket.setSendBufferSize(qos.getTcp_buffer());
            if (socket.getReceiveBufferSize()<qos.getTcp_buffer())
                socket.setReceiveBufferSize(qos.getTcp_buffer());
            if (sslEngine != null)
                dataChannel = new BufferedSocketWriter(mkv, conn, _proactor,
                        socket.getChannel(), qos, sslEngine);
            else
                dataChannel = new BufferedSocketWriter(mkv, conn, _proactor,
                        socket.getChannel(), qos);
            
            // Check to see if alive mechanism has to be enforced
            if (aliveReq)
            {
                if(log!=null)log.add(100,"PSH::Conn["+connectionName+"] Setting up alive timer: "+
                                     aliveTime*1000/2);
                   transport.setTimeout(aliveTime*1000);
                
                 dataChannel.setAliveTimeout(aliveTime*500);
            }
            else
            {                    
                // With keep-alive off, the read timeout is set to 0 instead of keeping the
                // negotiation timeout.
                transport.setTimeout(0);
            }
        }
        catch (Exception e1)
        {
            // Any failure, including SSL or security-level errors, closes the socket and reports
            // false instead of throwing.
            if(log!=null)log.add(100,"PSH::ERROR Conn["+connectionName+"] Negotiation problem: "+
                                 e1.getMessage(),e1);
            close2();
            return false;
        } finally {
            // The negotiation output stream is closed on both paths; close errors are ignored so
            // they cannot change the result.
            if( out != null )
            {
                try
                {
                    out.close();
                }
                catch(IOException e)
                {
                    // ignore close failure
                }
            }
        }
        return true;
    }

    /**
     * Runs the handshake on the channel, records the cipher suite on the connection, and swaps the
     * plain output for an SslOutputStream while giving the same engine to the input transport, so
     * both directions use it. Every failure goes to reportSslFailure, which always throws, so a
     * return value only comes from a successful handshake.
     */
    private SocketOutputStream upgradeToSsl(MkvConnection conn, SocketOutputStream out, SSLEngine sslEngine,
                    boolean clientMode) throws Exception, IOException, SSLException
    {
        try
        {
            if( clientMode )
                SslUtils.performClientHandshake(socket.getChannel(), sslEngine);
            else
                SslUtils.performServerHandshake(socket.getChannel(), sslEngine);
            conn.setActualCipherSuiteString(sslEngine.getSession().getCipherSuite());
            out.close();
            out = new SslOutputStream(socket.getChannel(), qos.getTcp_buffer(), sslEngine);
            transport.setSSLEngine(sslEngine);
        }
        catch(RuntimeException ex)
        {
            reportSslFailure(conn, ex);
        }
        catch(Exception ex)
        {
            reportSslFailure(conn, ex);
        }
        return out;
    }

    /**
     * Logs the failed handshake and rethrows at once when the security level forbids clear
     * connections. Otherwise it marks the fallback first: registration connections fall back to
     * clear registration, and named peers are added to insecurePeers with a warning so the next
     * negotiation offers version 1. It still rethrows the original exception, so this negotiation
     * attempt fails.
     */
    private void reportSslFailure(MkvConnection conn, Exception ex) throws Exception
    {
        if(log!=null)
            log.add(100, "PSH::Conn["+connectionName+"] " + (conn.isRegistration()?"Daemon":"Peer " + conn.getRemoteComponent()), ex );
        if( !checkSecurityFallback(conn,false))
            throw ex;
        if( conn.isRegistration())
        {
            handleDaemonFallback(conn, 1);
        }
        else if( !conn.getRemoteComponent().isEmpty())
        {
            insecurePeers.add(conn.getRemoteComponent());
            platform.sysMessage(MkvPlatform.SYS_WARNING_code, "Connection between {" + 
                componentName + "} and {" + conn.getRemoteComponent() + "} on {" + conn.getId() +
                "} is not secure!");
        }
        else
        {
            platform.sysMessage(MkvPlatform.SYS_WARNING_code, "Connection on {" + conn.getId() + "} is not secure!");
        }
        if(log!=null)
            log.add(100, "PSH::Conn["+connectionName+"] " + (conn.isRegistration()?"Daemon":"Peer " + conn.getRemoteComponent()) + " doesn't support requested protocol level, defaulting to unsecure.");
        throw ex;
    }

    /**
     * Called when the daemon did not answer with version 4. It throws first if the security level
     * is non-zero, logs when the reply differs from the version the QoS requested, then sets the
     * QoS version to 1 so later registrations ask for clear. It also queues a warning, and a reply
     * of version 3 throws after those steps.
     */
    private void handleDaemonFallback(MkvConnection conn, int resultVersion) throws Exception
    {
        checkSecurityFallback(conn, true);
        if( qos.getRegisterClientProtocolVersion() != resultVersion )
        {
            if(log!=null)
                log.add(100, "PSH::Conn["+connectionName+"] Daemon doesn't support requested protocol level, defaulting to unsecure.");
        }
        qos.setRegisterClientProtocolVersion(1);
        PrivateMkvProxy.addPendingSysMessage(this.platform, "Daemon registration is not secure! " + 
        "Check the Daemon prerequisites to use SSL/TLS secure registration");
        if( resultVersion == 3 )
            throw new Exception("Unsupported version of daemon registration protocol.");
    }

    /**
     * Returns true when the security level is 0. For any other level it logs, warns the platform
     * only for peer connections, and then either throws MkvConnectionException or returns false,
     * depending on throwException.
     */
    private boolean checkSecurityFallback(MkvConnection conn, boolean throwException ) throws Exception
    {
        if (0 != properties.getSecurityLevel())
        {
            String message = "Connection with " + (conn.isRegistration()?"Daemon":"{" + conn.getRemoteComponent() + "}") + " is not secure!, " +
            "configured security level does not allow fallback in clear";
            if(log!=null)
                log.add(100, message);
            if( !conn.isRegistration())
            {
                platform.sysMessage(MkvPlatform.SYS_WARNING_code, message);
            }
            if( throwException ) 
                throw new MkvConnectionException("Configured security level does not allow fallback in clear");
            else
                return false; 
        }
        return true;
    }
     
    /**
     * Depends on dataChannel, so it is only valid after a successful negotiate.
     */
    public boolean isSecure()
    {
        return dataChannel.isSecure();
    }

    public String getCipherSuite2()
    {
        return dataChannel.getProtocol2();
    }

    /**
     * This method close a connection.
     */ 
    public final void close2()
    {
        // Shutdown errors are swallowed so the channel and socket are still closed afterwards.
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
        } catch (IOException e) { }
        try
        {
            socket.getChannel().close();
            socket.close();
            if( transport != null )
            {
                transport.close();
            }
        }
        catch (IOException ioe)
        {
            if(log!=null)log.add(100,"PSH::ERROR Conn["+connectionName+"] Unable to close socket: "+ioe.getMessage());
        }
    }
    /**
     * Reads one block: the block header, then packetCount packets, each dispatched by type.
     * Returns the total microseconds spent inside the listener for that block.
     */
    public final int readMessages() throws IOException { 
        int res = 0;
        int max_size = qos.getDtblocksize();
        
            // read block fields
            blockHeader.read();
            // The limit is the block size agreed in negotiate, so an oversized block or packet
            // ends the read with an IOException before any of its bytes are consumed.
            if (blockHeader.blockLength>max_size)
                throw new IOException("Received a block too large ("+blockHeader.blockLength+")");
            // process
            for (int i=0; i<blockHeader.packetCount; i++)
            {
                // read packet fields
                packetHeader.read();

                if (packetHeader.length>max_size)
                    throw new IOException("Received a packet too large (Blocklen: "+blockHeader.blockLength+
                                          " Packetlen: "+packetHeader.length+")");

                // process some frames
                switch (packetHeader.type)
                {
                case PacketHeader.TYPE_CONTROL:
                    {
                        // process control frame
                        Frame fp = input.readFrame(packetHeader.length);
                        // A control frame of type 6 carries a ChannelAck. The reply is a
                        // ChannelSelect for that channel, sent as the serialized bytes after the
                        // first 8, and then the connection is closed.
                        if (fp.type == 6)
                        {
                            ByteArrayOutputStream baout = new ByteArrayOutputStream(512);
                            MessageOutputStream aout = new MessageOutputStream(baout);
                            aout.write(new ChannelSelect(((ChannelAck)fp.body).channel));
                            dataChannel.sendRawBlock(baout.toByteArray(),8,baout.size()-8);
                            close2();
                        }
                        break;
                    }
                case PacketHeader.TYPE_DATA:
                    {
                        // process data packet
                        if (buffer.length < packetHeader.length) {
                            buffer = new byte[packetHeader.length];
                        }
                        input.readFully(buffer, 0, packetHeader.length);
                        message.setBuffer(buffer, packetHeader.length);
                         
                        // The nanosecond difference divided by 1000 gives microseconds, e.g.
                        // 2500000 ns adds 2500.
                        long start = System.nanoTime();     
                        listener.onMessage(message);     
                        res += (int)((System.nanoTime() - start)/1000);

                        break;
                    }
                // Unknown packet types are skipped by their length so the next packet header is
                // read from the right position.
                default:
                    {
                        // just consume it
                        input.skipBytes(packetHeader.length);
                        break;
                    }
                }
            }
            return res;
    }

    /**
     * This method returns the connection name.
     */
    public final String getName()
    {
        return connectionName;
    }
}
