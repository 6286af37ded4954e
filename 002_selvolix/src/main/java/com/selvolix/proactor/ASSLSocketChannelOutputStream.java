/*
 * Encrypts outgoing data with an SSLEngine before it goes to a non-blocking socket channel. The
 * inherited write methods load plaintext into a heap buffer, and _write wraps it into
 * direct-buffer TLS records, blocking on the write selector until the socket has taken them all.
 */
package com.selvolix.proactor;

import com.selvolix.utils.SSLHelpers;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class ASSLSocketChannelOutputStream extends ASocketChannelOutputStream {

	final ByteBuffer wrappedBuffer;
	final SSLEngine sslEngine;
	
	public ASSLSocketChannelOutputStream(SocketChannel sc, int size, SSLEngine sslEngine) throws IOException {
		super(sc, size, ByteBuffer.allocate(size));
		this.sslEngine = sslEngine;
		// Sized to the caller's buffer plus one packet buffer, so wrapping a full plaintext buffer
		// has room for the record overhead.
		this.wrappedBuffer = ByteBuffer.allocateDirect(size+sslEngine.getSession().getPacketBufferSize());
	}

	protected void _write() throws IOException {
        while(this.buf.hasRemaining()) {
            SSLEngineResult wr;
            // The wrap and any delegated tasks run under the engine's lock, the same lock
            // ASocketChannelInputStream takes while unwrapping.
            synchronized (this.sslEngine) {
			    wr = sslEngine.wrap(this.buf, this.wrappedBuffer);
            	try {
					SSLHelpers.runDelegatedTasks(wr, this.sslEngine);
				} catch (Exception e) {
					throw new IOException();
				}
            }
            this.wrappedBuffer.flip();
			this.writerSelector.select();
		    if(this.socket.write(this.wrappedBuffer) < 0)
		    	throw new EOFException();
		    this.wrappedBuffer.compact();
		}
		// Once all plaintext is consumed, records that compact kept are drained so nothing stays
		// buffered when the write returns.
		this.wrappedBuffer.flip();
		while(this.wrappedBuffer.hasRemaining()) {
			this.writerSelector.select();
			if(this.socket.write(this.wrappedBuffer) < 0)
				throw new EOFException();
		}
		this.wrappedBuffer.compact();
	}
	
}
