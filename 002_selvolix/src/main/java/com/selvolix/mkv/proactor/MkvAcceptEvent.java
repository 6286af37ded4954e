/*
 * Holds an accepted SocketChannel, an InputByteBuffer header and caller-supplied user data in
 * final fields. The constructor sets them once, with no null checks, and the getters only read
 * them back.
 */
package com.selvolix.mkv.proactor;

import com.selvolix.utils.InputByteBuffer;

import java.nio.channels.SocketChannel;
import java.util.EventListener;

public class MkvAcceptEvent implements EventListener {

	private final Object userdata;
	private final SocketChannel sc;
	private final InputByteBuffer header;
	
	public MkvAcceptEvent(Object userdata , SocketChannel sc , InputByteBuffer header) {
		this.userdata = userdata;
		this.sc = sc;
		this.header = header;
	}

	public Object getUserData() {
		return userdata;
	}

	public SocketChannel getSocketChannel() {
		return sc;
	}

	public InputByteBuffer getHeader() {
		return header;
	}
}
