/*
 * Sends and receives length-prefixed messages over a non-blocking socket. send appends frames to
 * writeBuffer under the session lock, and full buffers queue in outgoing. The OutputThread drains
 * them into a direct buffer and writes it, waiting on the selector when the socket is full.
 * Receiving reads a 4-byte length and then the payload through a SocketInputStream. Status is
 * guarded by the session monitor; close marks it CLOSED, interrupts the writer, closes the socket
 * and leaves the manager's session map.
 */
package com.selvolix.mkv.p2p;

import com.selvolix.net.SocketInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class P2PSession implements MessageChannel {

	private ConnectionSettings settings=new ConnectionSettings();
	private final P2PManager manager;

	static final int MAX_MESSAGE_SIZE = 64 * 1024;
	/**
	 * Caps how many released buffers are kept; releaseBuffer simply drops any beyond five.
	 */
	static final int MAX_POOL_SIZE = 5;

	private ConnectionStatus status = ConnectionStatus.CONNECTED;

	private final boolean client;
	private final SocketChannel channel;
	private final Selector selector;
	private final SocketInputStream transport;
	private final ArrayList outgoing = new ArrayList(); // ByteBuffer
	private final ArrayList bufferPool = new ArrayList(); // ByteBuffer
	private final OutputThread writer;
	
	private int pendingLength;
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;

	/**
	 * Reuses the most recently released buffer when one exists, otherwise allocates a 64 KiB one;
	 * either way it is cleared before return.
	 */
	private synchronized ByteBuffer acquireBuffer() {
		ByteBuffer res;
		if (bufferPool.isEmpty()) {
			res=ByteBuffer.allocate(MAX_MESSAGE_SIZE);
		} else {
			res=(ByteBuffer)bufferPool.remove(bufferPool.size()-1);
		}
		res.clear();
		return res;
	}
	
	private synchronized void releaseBuffer(ByteBuffer bb) {
		if (bufferPool.size() < MAX_POOL_SIZE) {
			bufferPool.add(bb);
		}
	}

	/**
	 * Does not start the writer thread. The channel is registered for OP_WRITE so that
	 * selector.select in the writer wakes once the socket can accept more bytes.
	 */
	public P2PSession(boolean client, SocketChannel socket, P2PManager manager)
			throws IOException {
		this.writer = new OutputThread();
		this.client = client;
		this.manager = manager;
		this.channel = socket;
		this.readBuffer = acquireBuffer();
		this.writeBuffer = acquireBuffer();
		channel.configureBlocking(false);
		selector = Selector.open();
		channel.register(selector, SelectionKey.OP_WRITE);
		transport = new SocketInputStream(channel, null, MAX_MESSAGE_SIZE,
				4 * 60 * 1000);
	}

	private void closeResources() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException ex) {
			}
		}
		if (transport != null) {
			try {
				transport.close();
			} catch (IOException ex) {
			}
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException ex) {
			}
		}
	}

	synchronized ConnectionStatus getStatus() {
		return status;
	}

	synchronized void setStatus(ConnectionStatus status) {
		if (this.status != status) {
			this.status = status;
		}
		// notifyAll runs even when the status is unchanged, waking waitForStatus callers and the
		// writer's 100 ms wait.
		this.notifyAll();
	}

	/**
	 * Waits only if the status currently equals the argument and returns after one wakeup or the
	 * timeout, so callers must check the status again.
	 */
	synchronized void waitForStatus(ConnectionStatus status, long timeout)
			throws InterruptedException {
		if (this.status == status) {
			wait(timeout);
		}
	}

	@Override
	public void close() {
		// The check and the change happen under one lock, so only the first caller goes on to tear
		// down.
		synchronized (this) {
			if (status == ConnectionStatus.CLOSED)
				return;
			setStatus(ConnectionStatus.CLOSED);
		}
		if (writer != null)
			writer.interrupt();
		closeResources();
		manager.removeSession(this);
	}

	public P2PSession(ConnectionSettings qos, 
			SocketChannel socket, P2PManager manager) throws IOException {
		this(true, socket, manager);
		// The connector's settings replace the defaults before the handshake, so they are what
		// gets sent, and toString then yields this name.
		this.settings=qos;
		writer.start();
		handshake(false);
	}

	public P2PSession(String header, 
			SocketChannel socket, P2PManager manager) throws IOException {
		this(false, socket, manager);
		writer.start();
		handshake(true);
	}

	@Override
	public void send(ByteBuffer msg) {
		if (msg == null)
			throw new NullPointerException();
		int msgSize = msg.remaining();
		// The 4-byte length prefix counts against the cap: a 100-byte message needs 104 bytes, so
		// the largest payload is 65532.
		if (msgSize + 4 > MAX_MESSAGE_SIZE)
			throw new BufferOverflowException();
		synchronized (this) {
			// Once the session is not CONNECTED, messages are silently dropped.
			if (getStatus() != ConnectionStatus.CONNECTED) {
				return;
			}
			// A frame is never split: if it does not fit, the current buffer is flipped and queued
			// for the writer and a fresh pooled buffer takes its place.
			if (writeBuffer.remaining() < 4 + msgSize) {
				writeBuffer.flip();
				outgoing.add(writeBuffer);
				writeBuffer = acquireBuffer();
			}
			writeBuffer.putInt(msgSize);
			writeBuffer.put(msg);
		}
	}

	private boolean readHeader(boolean block) throws IOException {
		// Loops while no frame is pending, so zero-length frames such as keep-alives are consumed
		// and skipped.
		while (pendingLength == 0) {
			// not enough data to read the message
			if (block == false && transport.available() < 4) {
				return false;
			}
			// read pending frame length
			readBuffer.clear();
			transport.readInto(readBuffer, 4);
			readBuffer.flip();
			pendingLength = readBuffer.getInt();
			// A negative or oversized length closes the socket and is reported as end of stream.
			if (pendingLength < 0 || pendingLength > MAX_MESSAGE_SIZE) {
				pendingLength = 0;
				closeResources();
				throw new EOFException();
			}
			if (readBuffer.capacity() < pendingLength) {
				try {
					readBuffer = ByteBuffer.allocate(Math.max(MAX_MESSAGE_SIZE,
							pendingLength));
				} catch (OutOfMemoryError ooe) {
					closeResources();
					throw new EOFException();
				}
			}
			// After clearing, readBuffer's position counts the payload bytes read so far, which
			// lets tryReceive resume a partial frame.
			readBuffer.clear();
		}
		return true;
	}

	@Override
	public boolean tryReceive(ByteBuffer msg) throws IOException {
		if (msg == null)
			throw new NullPointerException();
		if (!readHeader(false)) {
			// not enough data to read the message
			return false;
		}
		if (msg.capacity() < pendingLength) {
			throw new BufferOverflowException();
		}
		// read data
		msg.clear();
		// Reads only what is already available. For example, with pendingLength 100, 60 bytes held
		// and 20 available, position becomes 80 and the call returns false; a later call reads the
		// rest.
		transport.readInto(readBuffer, Math.min(pendingLength
				- readBuffer.position(), transport.available()));
		// did we receive the whole message?
		if (readBuffer.position() == pendingLength) {
			// message is complete
			pendingLength = 0;
			readBuffer.flip();
			msg.put(readBuffer);
			msg.flip();
			return true;
		} else {
			// message is not complete yet
			return false;
		}
	}

	/**
	 * Consumes the 8 bytes that the peer's OutputThread writes before any frame, and forgets any
	 * pending length.
	 */
	public void discardFrame() throws IOException {
		transport.readInto(readBuffer, 8); // 8-byte preamble sent by the peer
		pendingLength = 0;
	}

	@Override
	public void receive(ByteBuffer msg) throws IOException {
		if (msg == null)
			throw new NullPointerException();
		readHeader(true);
		if (msg.capacity() < pendingLength) {
			throw new BufferOverflowException();
		}
		// read data
		msg.clear();
		// Blocks until the rest of the payload arrives, then copies it into msg.
		transport.readInto(readBuffer, pendingLength - readBuffer.position());
		readBuffer.flip();

		pendingLength = 0;
		msg.put(readBuffer);
		msg.flip();
	}

	/**
	 * The acceptor receives the peer's settings, adopts them (so its name becomes the peer's) and
	 * echoes them back. The connector sends its settings, skips the peer's 8-byte preamble, then
	 * reads the reply. Any failure marks the session CLOSED, stops the writer, closes resources
	 * and rethrows as an IOException.
	 */
	void handshake(boolean server) throws IOException {
		try {
			ByteBuffer temp = ByteBuffer.allocate(1024);
			if (server == true) {
				// this is the acceptor
				receive(temp);
				settings.read(temp);
				temp.clear();
				settings.write(temp);
				temp.flip();
				send(temp);
			} else {
				// this is the connector
				temp.clear();
				settings.write(temp);
				temp.flip();
				send(temp);
				discardFrame();
				temp.clear();
				receive(temp);
			}
		} catch (Throwable t) {
			setStatus(ConnectionStatus.CLOSED);
			writer.interrupt();
			closeResources();
			throw new IOException(t.getMessage());
		}
	}
	
	/**
	 * The manager keys its session map on this name, so two sessions with the same name cannot
	 * both be added.
	 */
	@Override
	public String toString() {
		return settings.getName();
	}
	
	public boolean isClient() {
		return client;
	}

	class OutputThread extends Thread {
		
		ArrayList pending=new ArrayList();	// ByteBuffer
		/**
		 * The constructor preloads an 8-byte preamble, so these are the first bytes written on the
		 * socket.
		 */
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_MESSAGE_SIZE);

		public OutputThread() {
			buffer.clear();
			buffer.put(new byte[] { 73, 79, 78, 80, 50, 80, 80, 84 });
			buffer.flip();
		}

		/**
		 * Blocks until there is data to write. With no queued buffers it moves a non-empty
		 * writeBuffer straight in. After more than 50 idle 100 ms waits it writes a zero-length
		 * frame instead. It returns without writing when the session is no longer CONNECTED or the
		 * thread is interrupted.
		 */
		void flushOutgoing() {
			try {
				int timeout=0;
				while (buffer.hasRemaining()==false && 
						pending.isEmpty()==true) {
					synchronized (P2PSession.this) {
						while (outgoing.isEmpty()==true) {
							if (status!=ConnectionStatus.CONNECTED) {
								return;
							} else if (writeBuffer.position()!=0) { 
								// flush write buffer as buffer is empty
								buffer.compact();
								writeBuffer.flip();
								buffer.put(writeBuffer);
								writeBuffer.clear();
								buffer.flip();
								break;
							}
							try {
								P2PSession.this.wait(100);
								if (timeout++>50) {
									// idle for a while: send an empty frame as keep-alive
									buffer.compact();
									buffer.putInt(0);
									buffer.flip();
									timeout=0;
									break;
								}
							} catch (InterruptedException ie) {
								return;
							}
						}
						// move buffers out of synchronized block
						pending.addAll(outgoing);
						outgoing.clear();
					}
				}
				int status=0;
				// Copies pending buffers in order and stops at the first that does not fit,
				// leaving it and later ones for the next call. Each consumed entry is nulled and
				// returned to the pool.
				for (int index=0; index<pending.size(); index++) {
					ByteBuffer pendingProcess=(ByteBuffer) pending.get(index);
					if (pendingProcess==null) {
						continue;
					}
					if (pendingProcess.hasRemaining()) {
						if (status==0) {
							// compact buffer because it's not empty
							buffer.compact();
							status=1;
						}
						if (buffer.remaining()<pendingProcess.remaining()) {
							break;
						}
						buffer.put(pendingProcess);
					}
					releaseBuffer(pendingProcess);
					pending.set(index, null);
				}
				// The list is reset only when its last entry was consumed; otherwise the nulled
				// entries stay and are skipped.
				if (!pending.isEmpty() && pending.get(pending.size()-1)==null) { 
					// all buffers were consumed
					pending.clear();
				}
				if (status==1) {
					buffer.flip();
					status=0;
				}
				// send
				channel.write(buffer);
				// Loops until the whole buffer is written. An interrupt wakes the select and turns
				// into an EOFException, which closes the session.
				while (buffer.hasRemaining()) {
					// wait until the channel is writable
					selector.select();
					if (Thread.interrupted()) {
						// thread has been stopped so break out of the loop
						throw new EOFException();
					}
					channel.write(buffer);
				}
			} catch (Throwable t) {
				close();
			}
		}
		
		@Override
		public void run() {
			// Keeps flushing while CONNECTED and exits on STOPPED, CLOSED or interruption.
			boolean running = true;
			while (running && !Thread.interrupted()) {
				switch (getStatus().getCode()) {
				case ConnectionStatus.STOPPED_CODE:
					return;
				case ConnectionStatus.CONNECTED_CODE:
					flushOutgoing();
					break;
				case ConnectionStatus.CLOSED_CODE:
					running = false;
				}
			}
		}
	}
}
