/*
 * Writes to a non-blocking socket channel as a blocking OutputStream. Each write copies the bytes
 * into buf, and _write waits on a private OP_WRITE selector until the socket has taken all of
 * them, so flush has nothing left to do.
 */
package com.selvolix.proactor;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class ASocketChannelOutputStream extends OutputStream {
	final Selector writerSelector;
	final SocketChannel socket;
	final ByteBuffer buf;
	
	protected ASocketChannelOutputStream(SocketChannel sc, int size, ByteBuffer buf) throws IOException {
		this.buf = buf;
		this.buf.clear();
		this.writerSelector = Selector.open();
		this.socket = sc;
		sc.register(this.writerSelector, SelectionKey.OP_WRITE);
	}
	
	public ASocketChannelOutputStream(SocketChannel sc, int size) throws IOException {
		this(sc, size, ByteBuffer.allocateDirect(size));
	}
	
	/**
	 * Subclasses override this to transform buf before sending; buf is in read mode on entry.
	 */
	protected void _write() throws IOException {
        while(this.buf.hasRemaining()) {
			this.writerSelector.select();
		    if(this.socket.write(this.buf) < 0)
		    	throw new EOFException();
		}
	}
	
	public void write(int b) throws IOException {
		this.buf.clear();
		this.buf.put((byte)b);
		this.buf.flip();
		this._write();
	}

	public void write(byte[] b, int off, int len) throws IOException {
		this.buf.clear();
		// A len larger than the buffer's capacity makes put throw BufferOverflowException, since
		// each call fills buf only once.
		this.buf.put(b, off, len);
		this.buf.flip();
		this._write();
	}

	public void flush() throws IOException {}

	public void close() throws IOException {
		this.writerSelector.close();
	}
}
