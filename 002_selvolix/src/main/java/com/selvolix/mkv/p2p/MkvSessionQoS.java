/*
 * Settings for one session. The host, port and buffer size are used to open the connection, and
 * the name becomes the session's registry key. During the handshake only the name, host and port
 * are serialized, so tcpBuffer and tcpPool stay local to each side.
 */
package com.selvolix.mkv.p2p;

import java.nio.ByteBuffer;

/**
 * Quality of service for session connections.
 */
public class MkvSessionQoS implements MkvP2PMessage{
	private String name;
	private String host;
	private int    port;
	/**
	 * The requested size of the tcp buffer.
	 */
	private int tcpBuffer = 65536;
	/**
	 * The requested size of the pool of sent message buffers for this session.
	 */
	private int tcpPool = 5;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Reads the fields in the same order serialize writes them, each string as an int length
	 * followed by bytes in the platform default charset.
	 */
	public void deserialize(ByteBuffer buf) {
		int namelen = buf.getInt();
		byte sb[] = new byte[namelen];
		buf.get(sb); 
		name = new String(sb);
		int hostlen = buf.getInt();
		sb = new byte[hostlen];
		buf.get(sb);
		host = new String(sb);
		port = buf.getInt();
	}
	/**
	 * name and host must be set. Name "ab" with host "h" writes 4+2 + 4+1 + 4 = 15 bytes.
	 */
	public void serialize(ByteBuffer buf) {
		byte nb[] = name.getBytes();
		buf.putInt(nb.length);
		buf.put(nb);
		byte hb[] = host.getBytes();
		buf.putInt(hb.length);
		buf.put(hb);
		buf.putInt(port);
	}
	public int getTcpBuffer() {
		return tcpBuffer;
	}
	
	public void setTcpBuffer(int tcpBuffer) {
		this.tcpBuffer = tcpBuffer;
	}
	public int getTcpPool() {
		return tcpPool;
	}
	public void setTcpPool(int tcpPool) {
		this.tcpPool = tcpPool;
	}
}
