/*
 * Gives blocking-style reads over a non-blocking socket channel: read waits on a private OP_READ
 * selector and keeps reading until the buffer is full, throwing EOFException if the peer closes
 * first.
 */
package com.selvolix.proactor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public final class ASocketChannelBlockingReader {
	
	final Selector readerSelector;
	final SocketChannel socket;

	public ASocketChannelBlockingReader(SocketChannel c) throws IOException {
		readerSelector = Selector.open();
		socket = c;
		c.register(readerSelector, SelectionKey.OP_READ);
	}
	
	public void read(ByteBuffer b) throws IOException {
	    while(b.hasRemaining()) {
		    readerSelector.select();
		    if(socket.read(b)<0)
		    	throw new EOFException();
		}		
    }
	
	public SocketChannel getSocketChannel() {
		return socket;
	}
}
