/*
 * Runs a peer session over a non-blocking channel, where each frame is a 4-byte length followed by
 * the payload. sendMessage appends frames to out_buffer under the session lock and moves full
 * buffers to outqueue. The SessionTask thread drains them into sendBuffer and writes, waiting on a
 * write selector while the socket is full. Reads go through istr, and next_size carries a partly
 * read frame across receiveMessage calls. The constructors start the writer, then run the QoS
 * handshake. close marks the session CLOSED, stops the writer, closes the channels and removes the
 * session from MkvP2P.
 */
package com.selvolix.mkv.p2p;

import com.selvolix.proactor.ASocketChannelInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class MkvSession_Impl implements MkvSession {
	private MkvSessionQoS qos = new MkvSessionQoS();
	private final MkvP2P mkvp2p;
	static final int tcp_buffer = 65536;
	static final int cache_size = 5;
	
	private MkvSessionStatus status;
	private final boolean client;
	private final SocketChannel nsc;
	private final Selector writerSelector;
	
	private final ASocketChannelInputStream istr;
	private final ArrayList outqueue = new ArrayList();
	private final ArrayList bbpool = new ArrayList();
		
	private final SessionTask session_task;
		
	private int next_size;
	private ByteBuffer next_msg;
	private ByteBuffer out_buffer;
	
	/**
	 * Takes the most recently pooled buffer, or allocates 64 KiB when the pool is empty.
	 */
	private synchronized ByteBuffer popByteBuffer() {
		ByteBuffer res;
		if (bbpool.isEmpty()) {
			 res = ByteBuffer.allocate(tcp_buffer);
		} else {
			res = (ByteBuffer)bbpool.remove(bbpool.size() - 1);
		}
		res.clear();
		return res;
	}
	/**
	 * Keeps at most cache_size (5) buffers; extra buffers are dropped.
	 */
	private synchronized void pushByteBuffer(ByteBuffer bb) {
		if (bbpool.size() < cache_size) {
			bbpool.add(bb);
		}
	}
	public MkvSession_Impl(boolean client, SocketChannel sc, MkvP2P mkvp2p)
		throws IOException {
		// Status is RUNNING before the writer starts, so its run loop goes straight into doWrite.
		status =  MkvSessionStatus.RUNNING;
		session_task = new SessionTask();
		this.client = client;
		this.mkvp2p = mkvp2p;
		nsc = sc;
		next_msg = popByteBuffer();
		out_buffer = popByteBuffer();
		
		nsc.configureBlocking(false);
		writerSelector = Selector.open();
		// This selector is used only by the writer, to wait until the socket can take more bytes.
		nsc.register(writerSelector, SelectionKey.OP_WRITE);
		
		istr = new ASocketChannelInputStream(nsc, null, tcp_buffer, 240000);
	}
	
	private void closeSocketChannel() {
		if (nsc != null) 
		{
			try {
				nsc.close();
			} catch(IOException ioe) {
			}
		}
		if (istr != null) 
		{
			try {
				istr.close();
			} catch(IOException ioe) {
			}
		}
		if (writerSelector != null) 
		{
			try {
				writerSelector.close();
			} catch(IOException ioe) {
			}
		}
	}
	synchronized MkvSessionStatus getStatus() {
		return status;
	}

	/**
	 * notifyAll runs even when the status is unchanged, which wakes both waitForStatusChange and
	 * the writer's 100 ms waits.
	 */
	synchronized void changeStatus(MkvSessionStatus status) {
		if (this.getStatus() != status) {
			this.status = status;
		}
		this.notifyAll();
	}
	
	/**
	 * Waits only while the status still equals the given one, and returns after the timeout or any
	 * notify.
	 */
	synchronized void waitForStatusChange(MkvSessionStatus status, long timeout) throws InterruptedException {
		if (this.getStatus()== status)
			this.wait(timeout);
	}
	public void close() {
		synchronized(this) {
			// The check and the set happen under one lock, so only the first close does the
			// teardown; later calls, including the writer's close on error, return at once.
			if (this.getStatus() == MkvSessionStatus.CLOSED) return;
			this.changeStatus(MkvSessionStatus.CLOSED);
		} 
		if (session_task != null) {
			session_task.interrupt();
		}
		closeSocketChannel();
		mkvp2p.removeSession(this);
	}
	
	public MkvSession_Impl(MkvSessionQoS qos, SocketChannel nsc, MkvP2P mkvp2p)
	throws IOException {
		// The session is not registered yet, so the handshake's failure path closes the channel
		// without touching the registry.
		this(true, nsc, mkvp2p);
		this.qos = qos;
		// The writer must be running before the handshake, because sendMessage only queues the
		// frame.
		session_task.start();
		handShake(false);
	}
	public MkvSession_Impl(String header, SocketChannel nsc, MkvP2P mkvp2p) 
		throws IOException {
		// The QoS, and so the name this session is registered under, is filled in by the
		// handshake.
		this(false, nsc, mkvp2p);
		session_task.start();
		handShake(true);
	}
	
	public void sendMessage(ByteBuffer msg) {
		int msg_size;
		if (msg == null) throw new NullPointerException();
		msg_size = msg.remaining();
		// A frame plus its 4-byte length must fit in 65536 bytes, so 65532 is accepted and 65533
		// throws. When the session is not running, the message is dropped silently.
		if (msg_size + 4 > tcp_buffer) throw new BufferOverflowException();
		synchronized(this) 
		{
			if (this.getStatus() != MkvSessionStatus.RUNNING) {
				return;
			}
			// When out_buffer cannot hold this frame, it is flipped and queued, and a fresh buffer
			// takes its place.
			if (out_buffer.remaining() < 4+msg_size) {
				out_buffer.flip();
				outqueue.add(out_buffer);
				out_buffer = popByteBuffer();
			}
			out_buffer.putInt( msg_size );
			out_buffer.put(msg);
		}
	}

	private boolean readNextSize(boolean block) throws IOException {
		// The loop repeats while next_size is 0, so zero-length keep-alive frames are skipped.
		while(next_size == 0) {
			if (!block) {
				if (istr.available() < 4) {
					return false;
				}
			}
			next_msg.clear();
			istr.read(next_msg, 4);
			next_msg.flip();
			next_size = next_msg.getInt();
			// An out-of-range length closes the channel and is reported as end of stream.
			if (next_size < 0 || next_size > tcp_buffer - 4) {
				closeSocketChannel();
				throw new EOFException();
			}
			if (next_msg.capacity()<next_size) {
				try {
					next_msg = ByteBuffer.allocate(Math.max(tcp_buffer, next_size));
				} catch(OutOfMemoryError ooe) {
					closeSocketChannel();
					throw new EOFException();
				}
			}
			next_msg.clear();
		}
		return true;
	}
	
	public boolean receiveMessage(ByteBuffer msg) throws IOException {
		if (msg == null) throw new NullPointerException();
		if (!readNextSize(false)) return false;
		// The length has already been consumed, so a call that throws here can be retried with a
		// larger msg.
		if (msg.capacity()<next_size) throw new BufferOverflowException();
		msg.clear();
		// Reads only the bytes already available; a partial frame stays in next_msg with next_size
		// kept, so the next call continues it.
		istr.read(next_msg, Math.min(next_size - next_msg.position(), istr.available()));
		if (next_msg.position() == next_size) {
			next_msg.flip();
			next_size = 0;
			msg.put(next_msg);
			msg.flip();
			return true;
		} else {
			return false;
		}
	}

	public void readHeader() throws IOException {
		// Reads the peer writer's 8 leading tag bytes into next_msg; readNextSize clears next_msg,
		// so they are discarded.
		istr.read(next_msg,8);
		next_size = 0;
	}
	
	/**
	 * The blocking version of receiveMessage: it returns only once a full frame has been copied
	 * into msg, which is then flipped for reading.
	 */
	public void waitForMessage(ByteBuffer msg) throws IOException {
		if (msg == null) throw new NullPointerException();
		readNextSize(true);
		if (msg.capacity()<next_size) throw new BufferOverflowException();
		msg.clear(); istr.read(next_msg, next_size - next_msg.position());
		next_msg.flip();
		next_size = 0;
		msg.put(next_msg);
		msg.flip();
	}
	
	void handShake(boolean server) throws IOException {
		try {
			ByteBuffer temp = ByteBuffer.allocate(1024);
			// The server reads the client's QoS, adopts it and echoes it back. The client sends
			// its own QoS, skips the server's tag, and waits for the echo.
			if (server) {
				waitForMessage(temp);
				qos.deserialize(temp);
				temp.clear(); qos.serialize(temp); temp.flip();
				sendMessage(temp);
			} else {
				temp.clear(); qos.serialize(temp); temp.flip();
				sendMessage(temp);
				readHeader();
				temp.clear(); waitForMessage(temp);
				// Ignore result
			}
		} catch(Throwable e) {
			// On failure the session is closed without calling removeSession, because it was never
			// added to the registry.
			changeStatus(MkvSessionStatus.CLOSED);
			session_task.interrupt();
			closeSocketChannel();
			throw new IOException(e.getMessage());
		}
	}
	public String toString() {
		// MkvP2P uses this value as the registry key, so it must not change while the session is
		// registered.
		return qos.getName();
	}

	public boolean isClient() {
		return client;
	}
	
	/**
	 * The writer thread. sendBuffer starts out holding the 8-byte IONP2PPT tag, so the peer
	 * receives the tag before any frame.
	 */
	class SessionTask extends Thread {
		ArrayList pendingqueue = new ArrayList();

		private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(tcp_buffer);
		public SessionTask() {
			sendBuffer.clear();
			sendBuffer.put(new byte[]{'I','O','N','P','2','P','P','T'});
			sendBuffer.flip();
		}
		void doWrite() {
			try {
				int timeout=0;
				// Refills only when both sendBuffer and pendingqueue are empty; otherwise the
				// leftovers are sent first.
				while(!sendBuffer.hasRemaining() && pendingqueue.isEmpty()) {
					synchronized(MkvSession_Impl.this) {
						while(outqueue.isEmpty()) {
							if (getStatus() != MkvSessionStatus.RUNNING) {
								return;
							}
							// A partly filled out_buffer is moved into sendBuffer directly, so
							// small messages are sent without waiting for the buffer to fill.
							if (out_buffer.position() != 0) {
								sendBuffer.compact();
								out_buffer.flip();
								sendBuffer.put(out_buffer);
								out_buffer.clear();
								sendBuffer.flip();
								break;
							}
							try {
								MkvSession_Impl.this.wait(100);
								// After more than 50 idle waits of 100 ms, about five seconds, a
								// zero-length frame is sent as a keep-alive.
								if (timeout++ > 50) {
									timeout = 0;
									sendBuffer.compact();
									sendBuffer.putInt(0);
									sendBuffer.flip();
									break;
								}
							} catch(InterruptedException e) {
								return;
							}
						}
						pendingqueue.addAll(outqueue);
						outqueue.clear();
					}
				}
				boolean compacted=false;
				// Copies queued buffers in order while they fit. A buffer that does not fit stops
				// the loop and stays queued for the next pass, while each copied buffer goes back
				// to the pool and its slot is set to null.
				for(int i=0;i< pendingqueue.size(); ++i) {
					ByteBuffer b = (ByteBuffer) pendingqueue.get(i);
					if (b != null) {
						if (b.hasRemaining()) {
							if (!compacted) {
								sendBuffer.compact();
								compacted = true;
							}
							if (sendBuffer.remaining() < b.remaining()) {
								break;
							} else {
								sendBuffer.put(b);
							}
						}
						pushByteBuffer(b);
						pendingqueue.set(i,null);
					}
				}
				// The list is cleared only when the last slot is null, meaning every buffer was
				// copied; otherwise the null slots ahead are skipped next time.
				if (!pendingqueue.isEmpty() && pendingqueue.get(pendingqueue.size() - 1)==null) {
					pendingqueue.clear();
				}
				if (compacted) { sendBuffer.flip(); compacted=false;}
				nsc.write(sendBuffer);
				while(sendBuffer.hasRemaining()) {
					writerSelector.select();
					// An interrupt while waiting for socket space ends the write, and the catch
					// then closes the session.
					if (Thread.interrupted()) {
						throw new EOFException();
					}
					nsc.write(sendBuffer);
				}
			} catch(Throwable e) {
				close();
			}
		}
		/**
		 * Keeps writing while the session is RUNNING, and exits on CLOSED, CONNECTING or
		 * interrupt.
		 */
		public void run() {
			while(!Thread.interrupted()) {
				switch(getStatus().getCode()) {
				case MkvSessionStatus.CONNECTING_code:return;
				case MkvSessionStatus.RUNNING_code:doWrite();break;
				case MkvSessionStatus.CLOSED_code:return;
				}
			}
		}
	}
}
