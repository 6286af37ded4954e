/*
 * Reads from a non-blocking socket channel as a blocking InputStream and can decrypt TLS through
 * an SSLEngine. Reads drain buf first and call fillBuffer only for the missing bytes. fillBuffer
 * reads raw bytes into buf_d, waiting on a private selector when none are available, then copies
 * or unwraps them into buf. Each empty poll notifies the idle listeners, and with a positive
 * timeout a long silence raises an IOException.
 */
package com.selvolix.proactor;

import com.selvolix.utils.SSLHelpers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class ASocketChannelInputStream extends InputStream {

    public static interface IdleListener {
        void onIdle();
    }

    @Override
    public void mark(int readlimit) {
	}
    
    @Override
    public void reset() throws IOException {
    }

    @Override
    public boolean markSupported() {
    	return false;
    }

	private final Selector readerSelector;
	private final SocketChannel socket;
	/**
	 * Kept in read mode: position to limit are bytes not yet returned to callers.
	 */
	private ByteBuffer buf;
	/**
	 * Raw socket bytes; in SSL mode it stays in write mode and holds undecoded packet data between
	 * fills.
	 */
	private ByteBuffer buf_d;
	private final SelectionKey sk;
	private double totalRead;
	private long timeout;
	private SSLEngine sslEngine;
	private final int size;
	HashSet<IdleListener> idleListeners;

    public void setIdleListener(IdleListener lner) {
    	synchronized (this.idleListeners) {
    		this.idleListeners.add(lner);
    	}
    }

    /**
     * Copies the set under its lock and calls the listeners outside it, so the lock is not held
     * while they run; any Throwable a listener throws is dropped.
     */
    private void notifyIdleListeners() {
        final IdleListener[] lners;
        synchronized (this.idleListeners) {
            lners = this.idleListeners.toArray(new IdleListener[this.idleListeners.size()]);
        }
        for (int i=0; i<lners.length; i++)
            try { lners[i].onIdle(); }
            catch (Throwable t) {}
    }

	
	/**
	 * Switches the stream to TLS and may be called only once; both buffers are replaced, enlarged
	 * by the session's application and packet sizes, and buf starts empty in read mode.
	 */
	public void setSSLEngine(SSLEngine sslEngine) throws IOException {
		if(sslEngine == null)
			throw new NullPointerException();
		if(this.sslEngine != null)
			throw new IOException("SSLEngine already set");
		
		this.sslEngine = sslEngine;		
		SSLSession sslSession = sslEngine.getSession();
		this.buf = ByteBuffer.allocate(size+sslSession.getApplicationBufferSize());
		this.buf_d = ByteBuffer.allocateDirect(size+sslSession.getPacketBufferSize());    
		buf_d.clear();
	    buf.flip();
	}
	
	
	public ASocketChannelInputStream(SocketChannel sc, byte[] head, int size, long timeout) throws IOException {
		this.sslEngine = null;
        this.idleListeners = new HashSet<IdleListener>();
		this.readerSelector = Selector.open();
		this.socket = sc;
		this.timeout = timeout;
		this.size = size;
		sk = sc.register(this.readerSelector, SelectionKey.OP_READ);
		buf = ByteBuffer.allocate(size);
        buf_d = ByteBuffer.allocateDirect(size);
		if (head != null)
			buf.put(head);
		buf.flip();
		this.readerSelector.wakeup();
		
	}
	
	public double getByteIn() {
		return totalRead;
	}

	public int read() throws IOException {
		if (buf.remaining() >= 1)
			return buf.get() & 0xFF;
        byte[] bbuf = new byte[1];
		read(bbuf, 0, 1);
		return bbuf[0] & 0xFF;
	}

	private long empty_since;
	/**
	 * Refills buf with at least len bytes and discards what it held; callers only call it once buf
	 * is empty. The first read is unconditional, so one call may fetch more than len. Example:
	 * with timeout 5000, each empty read waits up to 1000 ms, and the IOException fires once more
	 * than 5000 ms have passed since the first empty read.
	 */
	private void _fillBuffer(int len) throws IOException {
		buf.clear();
		buf_d.clear();
		int n = socket.read(buf_d);
		if (n > 0)
			totalRead += n;
		while(buf_d.position() < len) {
			n = socket.read(buf_d);
		    if (n > 0)
		        totalRead += n;
			if (n < 0)
				throw new EOFException();
	        if (n == 0) {
			    if(timeout <= 0)
				    readerSelector.select(1000);
				else {
				    if(empty_since == 0)
					    empty_since = System.currentTimeMillis();
				    readerSelector.select(Math.min(timeout, 1000));
				    long elapsed = System.currentTimeMillis() - empty_since;
				    if(elapsed > timeout) {
				      empty_since = 0;
				      throw new IOException("OSPTCP: SocketAliveMsg RECV TIMEOUT ("+ (timeout / 1000) + ")");
				    }
				}
	            notifyIdleListeners();
	            continue;
	        }
	        empty_since = 0;
		}
		buf_d.flip();
		buf.put(buf_d);
		buf.flip();
	}

	/**
	 * Unwraps records already in buf_d before reading more: when a pass consumes bytes, the loop
	 * repeats without touching the socket. A BUFFER_OVERFLOW with some plaintext already in buf
	 * ends the fill early, so fewer than len bytes may come back.
	 */
	private void _fillBuffer_ssl(int len) throws IOException {
		buf.clear();
		while(buf.position() < len) {
			SSLEngineResult rr;
			synchronized (this.sslEngine) {
				buf_d.flip();
				rr = sslEngine.unwrap(buf_d, buf);
				buf_d.compact();
				SSLHelpers.runDelegatedTasks(rr, this.sslEngine);
				if(rr.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW && buf.position() > 0)
					break;
				if(rr.bytesConsumed() != 0)
					continue;
			}
			int n = socket.read(buf_d);
			if (n < 0)
				throw new EOFException();
	        if (n == 0) {
			    if(timeout <= 0)
				    readerSelector.select(1000);
				else {
				    if(empty_since == 0)
					    empty_since = System.currentTimeMillis();
				    readerSelector.select(Math.min(timeout, 1000));
				    long elapsed = System.currentTimeMillis() - empty_since;
				    if(elapsed > timeout) {
				      empty_since = 0;
				      throw new IOException("OSPTCP: SocketAliveMsg RECV TIMEOUT ("+ (timeout / 1000) + ")");
				    }
				}
	            notifyIdleListeners();
	            continue;
	        }
	        empty_since = 0;
		}
		buf.flip();
		totalRead+=buf.limit();
	}
	
	private void fillBuffer(int len) throws IOException {
		if(null == sslEngine)
			_fillBuffer(len);
		else
			_fillBuffer_ssl(len);
	}
	
	/**
	 * Copies exactly len bytes into b, refilling as needed; remaining ends up counting every byte
	 * copied, so the result equals the requested len.
	 */
	public int read(java.nio.ByteBuffer b, int len) throws IOException {
		int remaining = buf.remaining();
		if (remaining >= len) {
			int oldlimit = buf.limit();
			buf.limit(len+buf.position());
			b.put(buf);
			buf.limit(oldlimit);
			return len;
		}
		if(remaining > 0) {
			b.put(buf);
			len -= remaining;
		}
		while (len > 0) {
			fillBuffer(Math.min(len, buf.capacity()));
			int n = Math.min(len, buf.remaining());
			int oldlimit = buf.limit();
			buf.limit(n+buf.position());
			b.put(buf);
			buf.limit(oldlimit);
			len -= n;
			remaining += n;
		}
		return remaining;	
	}
	
	/**
	 * Blocks until all len bytes arrive, so it never returns a short count or -1; end of stream
	 * surfaces as EOFException.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int res = len;
		while (len > 0) {
			int remaining = buf.remaining();
			if (remaining >= len) {
				buf.get(b, off, len);
				return res;
			}
			else {
				if (remaining>0) {
					buf.get(b, off, remaining);
					off += remaining;
					len -= remaining;
				}
				fillBuffer(Math.min(len, buf.capacity()));
			}
		}
		return res;
	}

	public void close() throws IOException {
		this.readerSelector.close();
	}

	public final long getTimeout() {
		return timeout;
	}

	public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
