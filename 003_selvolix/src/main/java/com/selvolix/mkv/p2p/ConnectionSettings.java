/*
 * Holds a peer's name, host and port plus the TCP buffer and pool sizes used when connecting. read
 * and write exchange only name, host and port, in that order. Each string is an int byte count
 * followed by bytes in the platform default charset, and the port is written as a trailing int.
 * The TCP sizes never go over the wire.
 */
package com.selvolix.mkv.p2p;

import java.nio.ByteBuffer;

public class ConnectionSettings implements BufferCodec {

	private String name;
	private String host;
	private int port;
	private int tcpBufferSize = 64 * 1024;
	private int tcpPoolSize = P2PSession.MAX_POOL_SIZE;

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

	@Override
	public void read(ByteBuffer buf) {
		int namelen = buf.getInt();
		byte[] sb = new byte[namelen];
		buf.get(sb);
		name = new String(sb);
		int hostlen = buf.getInt();
		sb = new byte[hostlen];
		buf.get(sb);
		host = new String(sb);
		port = buf.getInt();
	}

	@Override
	public void write(ByteBuffer buf) {
		// length prefixes count encoded bytes, as read() expects
		byte[] nameBytes = name.getBytes();
		buf.putInt(nameBytes.length);
		buf.put(nameBytes);
		byte[] hostBytes = host.getBytes();
		buf.putInt(hostBytes.length);
		buf.put(hostBytes);
		buf.putInt(port);
	}

	public int getTcpBufferSize() {
		return tcpBufferSize;
	}

	public void setTcpBufferSize(int tcpBufferSize) {
		this.tcpBufferSize = tcpBufferSize;
	}

	public int getTcpPoolSize() {
		return tcpPoolSize;
	}

	public void setTcpPoolSize(int tcpPoolSize) {
		this.tcpPoolSize = tcpPoolSize;
	}

}
