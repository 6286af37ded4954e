/*
 * Batches outgoing packets into blocks and sends them over a non-blocking socket channel, in plain
 * form or through an SSLEngine. Writers append packets to the current DTBlock under this object's
 * lock. A full or forced block is pushed into the DTQueue, and a dedicated flusher thread pulls
 * queued blocks, copies or wraps them into the direct sendBuffer and writes it, waiting on a write
 * selector when the socket is full. flush() either wakes that thread or, in synchronous mode,
 * sends on the caller's thread while the flusher sleeps. When the flusher thread exits for any
 * reason, the writer is marked closed.
 */
package com.selvolix.OSP;

import com.selvolix.OSP.packets.OspSckAlive;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.proactor.SocketChannelProactor;
import com.selvolix.utils.SSLHelpers;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public final class ASocketChannelDTBlockWriter {
	private final SocketChannelProactor proactor;
	private final SocketChannel socket;
	private final MkvConnection conn;
	/**
	 * When false, every write calls flush(). When true, only writeMsgPacket flushes, and only
	 * after it has had to push a block.
	 */
	private final boolean isblocking;
	/**
	 * Same value DTQueue uses as its block_size, so blocks allocated at this size can be pooled on
	 * release.
	 */
	private final int blocksize;
	private final int maxblocksize;
	private final DTQueue dtqueue;
	private final DTBlock dtblock;
	private final ByteBuffer sendBuffer;
	private final MkvConnFlushTask flusherTask;

	private final SSLEngine sslEngine;
	private final int outLimit;

	private final boolean tcp_synchsend;

	private final MkvLog log;
	private final int dtlevel;
	private boolean closed = false;
	/**
	 * Time in ms when checkAlive first found nothing to send; 0 means not idle.
	 */
	private long empty_since;
	/**
	 * Idle time in ms before checkAlive sends a socket-alive packet; 0 disables it.
	 */
	private long timeout;

	public ASocketChannelDTBlockWriter(Mkv mkv, MkvConnection conn,
			SocketChannelProactor proactor, SocketChannel channel,
			MkvConnectionQoS qos) throws IOException {
		this(mkv, conn, proactor, channel, qos, null);
	}

	public ASocketChannelDTBlockWriter(Mkv mkv, MkvConnection conn,
			SocketChannelProactor proactor, SocketChannel channel,
			MkvConnectionQoS qos, SSLEngine sslEngine) throws IOException {
		this.sslEngine = sslEngine;
		this.proactor = proactor;
		socket = channel;
		this.conn = conn;
		isblocking = qos.isDtblocking();
		blocksize = Math.min(qos.getTcp_buffer(), qos.getDtblocksize());
		maxblocksize = qos.getDtblocksize();
		log = mkv.getLogManager().getLogFile("PSH");
		tcp_synchsend = mkv.getProperties().getIntProperty("dtsyncsend") == 1;
		// A negative TRACE_DT enables tracing at its absolute value only for registration
		// connections; e.g. -3 gives level 3 there and 0 elsewhere.
		int dtlevel = mkv.getProperties().getIntProperty("TRACE_DT");
		if (dtlevel < 0) {
			if (conn.isRegistration())
				dtlevel = -dtlevel;
			else
				dtlevel = 0;
		}
		// Without a log file, tracing is forced off, so the log.add calls guarded by checkDTTrace
		// never reach a null log.
		if (log == null)
			dtlevel = 0;
		this.dtlevel = dtlevel;
		dtqueue = new DTQueue(qos);
		dtblock = new DTBlock(blocksize);
		outLimit = qos.getTcp_buffer();
		// With SSL, one packet buffer of room is added, because _flushBlocks_ssl budgets only
		// outLimit bytes but its last wrap can produce up to a full packet beyond that.
		int sendBuffer_capacity = outLimit;
		if (sslEngine != null)
			sendBuffer_capacity += sslEngine.getSession()
					.getPacketBufferSize();
		sendBuffer = ByteBuffer.allocateDirect(sendBuffer_capacity);
		// clear then flip leaves position and limit at 0, so nothing is pending and the first fill
		// sees the whole capacity as available.
		sendBuffer.clear();
		sendBuffer.flip();
		int dtflushrate = mkv.getProperties().getIntProperty("dtflushtime");
		// The task registers the channel for OP_WRITE, which requires a non-blocking channel. Its
		// thread runs until an exception ends its loop.
		flusherTask = new MkvConnFlushTask(mkv, dtflushrate);
		Thread flusherThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY,
				flusherTask);
		flusherThread.setName("SocketFlusher(" + conn.getId() + ")");
		flusherThread.start();
	}

	boolean checkDTTrace(int level) {
		// With dtlevel 3, level 1 entries are skipped and level 5 entries are logged.
		return (dtlevel != 0) && (level >= dtlevel);
	}

	public double getByteOut() {
		return dtqueue.getBytesOut();
	}

	public final boolean isCongested() {
		return dtqueue.isCongested();
	}

	public final int getPendingBytes() {
		return dtqueue.getPendingBytes();
	}

	public final void setMaxqueuesize(int newsize) {
		dtqueue.setMaxqueuesize(newsize);
	}

	public final int getQueuePoolSize() {
		return dtqueue.getQueuePoolSize();
	}

	public final int getMaxqueuesize() {
		return dtqueue.getMaxqueuesize();
	}

	/**
	 * Queues the current block and installs one with at least len bytes of capacity. Every caller
	 * in this class holds this object's lock, which dtblock needs.
	 */
	public void pushBlock(int len) throws IOException {
		if (checkDTTrace(1))
			log.add("OSP::DTBlock {" + dtblock.getPosition() + ","
					+ dtblock.getSize() + "," + dtblock.getCount() + "} -> "
					+ conn.getRemoteComponent() + " queue {"
					+ dtqueue.getPendingBytes() + "}");
		dtqueue.addBlock(dtblock, len);
	}

	public final void writeRawPacket(byte[] data, int off, int len)
			throws IOException {
		synchronized (this) {
			if (closed)
				throw new EOFException();
			if (!dtblock.writeRawPacket(data, off, len)) {
				// data.length is passed as the minimum capacity, so an array bigger than a pooled
				// block gets a freshly allocated buffer instead of a pooled one.
				pushBlock(data.length);
				if (!dtblock.writeRawPacket(data, off, len))
					throw new EOFException("Message too long");
			}
			if (checkDTTrace(1))
				log.add("OSP::RawPacket {" + len + "} -> "
						+ conn.getRemoteComponent());
		}
		if (!isblocking)
			flush();
	}

	public final void writeRawBlock(byte[] data, int off, int len)
			throws IOException {
		synchronized (this) {
			if (closed)
				throw new EOFException();
			// Any partly filled block goes out first, so the raw data sits in a block of its own,
			// which is pushed right after.
			if (!dtblock.isEmpty())
				pushBlock(blocksize);
			if (!dtblock.writeRawPacket(data, off, len)) {
				throw new EOFException("Message too long");
			}
			if (checkDTTrace(1))
				log.add("OSP::RawBlock {" + len + "} -> "
						+ conn.getRemoteComponent());
			pushBlock(blocksize);
		}
		if (!isblocking)
			flush();
	}

	public final void writeMsgPacket(byte[] data, int off, int len)
			throws IOException {
		boolean notify = !isblocking;
		if (closed)
			throw new EOFException();
		// 12 is the per-message header and OspPHeader_size the block header; e.g. with
		// maxblocksize 65536, the largest accepted payload is 65516 bytes.
		if (len + 12
				+ DTBlock.OspPHeader_size > maxblocksize)
			throw new EOFException("Message too long");
		synchronized (this) {
			if (!dtblock.writeMsgPacket(data, off, len)) {
				notify = true;
				// The replacement is requested with exactly the space this message needs. notify
				// makes even a blocking writer flush once a block has been queued.
				pushBlock(len + 12
						+ DTBlock.OspPHeader_size);
				if (!dtblock.writeMsgPacket(data, off, len)) {
					throw new EOFException("Message too long");
				}
			}
			if (checkDTTrace(1))
				log.add("OSP::Packet {"
						+ (len + 12) + "} -> "
						+ conn.getRemoteComponent());
		}
		if (notify)
			flush();
	}

	public final synchronized void close() {
		closed = true;
	}

	/**
	 * syncwrite lets the caller send on its own thread if the flusher is asleep; otherwise the
	 * flusher is only woken.
	 */
	public final void flush(boolean syncwrite) throws IOException {
		if (closed)
			throw new EOFException();
		if (flusherTask != null)
			flusherTask.wakeup(syncwrite);
	}

	public final void flush() throws IOException {
		flush(tcp_synchsend);
	}

	/**
	 * Fills the flusher's list. It first pushes any partial block, then hands over every queued
	 * block and resets the idle clock.
	 */
	public final synchronized void checkAlive(ArrayList blocks)
			throws IOException {
		if (closed)
			throw new EOFException();
		if (!dtblock.isEmpty())
			pushBlock(blocksize);
		if (!dtqueue.isEmpty()) {
			dtqueue.getBlocks(blocks);
			empty_since = 0;
		}
		else {
			// The first empty call only records the time. E.g. with timeout 1000 and that call at
			// t=0, an alive packet goes out at the first call after t=1000, and the next one comes
			// no sooner than 1000 ms later.
			if(timeout != 0 && dtblock.isEmpty() && dtqueue.isEmpty()) {
				long now = System.currentTimeMillis();
				if(empty_since == 0)
				{
					empty_since = now;
					return;
				}
				if(now - empty_since <= timeout)
					return;
				if (checkDTTrace(5))
					log.add("OSPTCP::SocketAliveMsg -> "
								+ conn.getRemoteComponent());
				ByteArrayOutputStream baout = new ByteArrayOutputStream(512);
				OspOutputStream aout = new OspOutputStream(baout);
				aout.writeAlive(new OspSckAlive(100));
				// The serialized bytes after the first OspPHeader_size bytes are queued as their
				// own block. The lock is reentrant, so this nested call is allowed.
				writeRawBlock(baout.toByteArray(),
							DTBlock.OspPHeader_size,
							baout.size()-DTBlock.OspPHeader_size);
				dtqueue.getBlocks(blocks);
				empty_since = now;
			} else
				empty_since = 0;
		}
	}

	private final void getBlocks(ArrayList blocks) {
		dtqueue.getBlocks(blocks);
	}

	private final void freeBlocks(ArrayList blocks) {
		dtqueue.releaseBlocks(blocks);
		blocks.clear();
	}
	
	private final void exchangeBlocks(ArrayList blocks) {
		dtqueue.exchangeBlocks(blocks);
	}

	/**
	 * Appends block bytes after any unsent ones and advances each block's position. E.g. capacity
	 * 8192 with 1000 unsent leaves 7192, so blocks of 5000 and 4000 bytes contribute 5000 and
	 * 2192.
	 */
	private final void _flushBlocks(ArrayList blocks) {
		int capacity = sendBuffer.capacity();
		int available = capacity - sendBuffer.remaining();
		if (available <= 0)
			return;
		if (available != capacity)
			sendBuffer.compact();
		else sendBuffer.clear();
		for (int i = 0; i < blocks.size() && available > 0; i++) {
			ByteBuffer tmp = (ByteBuffer) blocks.get(i);
			int tmp_remaining = tmp.remaining();
			if (tmp_remaining > 0) {
				int towrite = Math.min(tmp_remaining, available);
				// array() works because every block is a heap buffer made by ByteBuffer.allocate.
				sendBuffer.put(tmp.array(), tmp.position(), towrite);
				tmp.position(tmp.position() + towrite);
				available -= towrite;
			}
		}
		sendBuffer.flip();
	}

	private final void _flushBlocks_ssl(ArrayList blocks) throws Exception {
		// The budget is outLimit, not capacity; the extra capacity absorbs the last wrap's
		// overshoot.
		int capacity = outLimit;
		int available = capacity - sendBuffer.remaining();
		if (available <= 0)
			return;
		sendBuffer.compact();
		int i = 0;
	BLOCK_LOOP:
		while (i < blocks.size() && available > 0) {
			ByteBuffer tmp = (ByteBuffer) blocks.get(i);
			int tmp_remaining = tmp.remaining();
			if (tmp_remaining > 0) {
				synchronized (sslEngine) {
					SSLEngineResult wr = sslEngine.wrap(tmp, sendBuffer);
					SSLHelpers.runDelegatedTasks(wr, sslEngine);
					// A handshake that needs inbound data stops the filling; bytes already wrapped
					// are still flipped and sent.
					if (wr.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
						// interrompo l'invio
						break BLOCK_LOOP;
					}
					if (wr.getStatus() == SSLEngineResult.Status.CLOSED && wr.bytesProduced() == 0)
						throw new EOFException("SSL engine outbound closed");
					available -= wr.bytesProduced();
					// wrap the same block again until it is fully consumed
					if(tmp.hasRemaining())
						continue BLOCK_LOOP;
				}
			}
			// The loop advances only past empty or fully consumed blocks, so a large block is
			// wrapped one record per call.
			i++;
		}
		sendBuffer.flip();
	}

	private final void flushBlocks(ArrayList blocks) throws IOException {
		if (null == sslEngine)
			_flushBlocks(blocks);
		else
			try {
				_flushBlocks_ssl(blocks);
			} catch (Exception e) {
				// SSL failures become IOException with the original as cause, so the flusher's
				// handler closes the socket.
				throw new IOException(e.getMessage(), e);
			}
	}

	/**
	 * Returns true once sendBuffer is fully written and the last block holds no uncopied data.
	 * Returns false when the socket accepts 0 bytes
	 * because its send buffer is full. sendBuffer is refilled only while the last block still
	 * holds uncopied data.
	 */
	private final boolean flush_async(ArrayList blocks) throws IOException {
		// Blocks are copied in order, so data left in the last block is the only sign that bytes
		// remain uncopied.
		if (!blocks.isEmpty() && ((ByteBuffer) blocks.get(blocks.size() - 1)).hasRemaining())
			flushBlocks(blocks);
		while (sendBuffer.hasRemaining()) {
			long res = socket.write(sendBuffer);
			if (res < 0)
				throw new EOFException();
			if (res == 0)
				return false;
			if (checkDTTrace(1))
				log.add("TCP::write {" + res + "," + sendBuffer.remaining()
						+ "} -> " + conn.getRemoteComponent());
			// Refilling after each partial write uses the space just freed before the next write.
			if (!blocks.isEmpty() && ((ByteBuffer) blocks.get(blocks.size() - 1)).hasRemaining())
				flushBlocks(blocks);
		}
		return !sendBuffer.hasRemaining()
				&& (blocks.isEmpty() || !((ByteBuffer) blocks.get(blocks.size() - 1)).hasRemaining());
	}

	/**
	 * wait is true while the flusher thread is inside sleep, dowait tells its next sleep whether
	 * to block, and is_sending marks a caller doing a synchronous send with tosend. All three
	 * change only under waiter.
	 */
	class MkvConnFlushTask implements Runnable {
		private Object waiter = new Object();
		private Selector writerSelector;
		private int flushrate;
		private boolean wait = true;
		private boolean dowait = false;
		private boolean is_sending = false;
		private boolean has_pending = false;
		private ArrayList tosend = new ArrayList();

		MkvConnFlushTask(Mkv mkv, int interval) throws IOException {
			flushrate = interval;
			writerSelector = Selector.open();
			socket.register(writerSelector, SelectionKey.OP_WRITE);
		}

		/**
		 * Must hold waiter. Clearing dowait makes a flusher that is between sleeps skip its next
		 * wait; notify wakes one that is sleeping.
		 */
		private void __sender_wakeup() throws IOException {
			dowait = false;
			if (wait)
				waiter.notify();
		}

		public void wakeup() throws IOException {
			wakeup(false);
		}

		public void wakeup(boolean syncwrite) throws IOException {
			synchronized (waiter) {
				// Another thread is already sending. Clearing dowait makes the flusher look again
				// once that send ends.
				if (is_sending) {
					dowait = false;
					return;
				}
				// The caller takes over tosend only while the flusher is asleep; sleep keeps
				// waiting as long as is_sending is set.
				if (wait && syncwrite)
					is_sending = true;
				else {
					__sender_wakeup();
					return;
				}
			}
			try {
				checkAlive(tosend);
				// If not everything was written, exchangeBlocks drops the blocks already copied
				// and appends new ones, and the flusher finishes the rest.
				if (flush_async(tosend))
					freeBlocks(tosend);
				else
					exchangeBlocks(tosend);
			} finally {
				synchronized (waiter) {
					is_sending = false;
					// The flusher is woken if data is left or a wakeup arrived during the send.
					if (!tosend.isEmpty() || !dowait)
						__sender_wakeup();
				}
			}
		}

		/**
		 * Waits up to flushrate ms per round and keeps waiting while a synchronous send runs. It
		 * does not wait at all if a wakeup has cleared dowait. An interrupt ends it early.
		 */
		void sleep() {
			try {
				synchronized (waiter) {
					wait = true;
					if (is_sending || dowait)
						do
							waiter.wait(flushrate);
						while (is_sending);
					wait = false;
					dowait = true;
				}
			} catch (java.lang.InterruptedException ie) {
				return;
			}
		}

		public void run() {
			try {
				while (true) {
					if (tosend.isEmpty()) {
						sleep();
						checkAlive(tosend);
						continue;
					}
					while (!tosend.isEmpty()) {
						// When the socket takes nothing, the loop waits up to 2 ms for
						// writability, then swaps finished blocks for newly queued ones before
						// retrying.
						while (false == flush_async(tosend)) {
							writerSelector.select(2);
							exchangeBlocks(tosend);
						}
						freeBlocks(tosend);
						getBlocks(tosend);
					}
				}
			} catch (EOFException eofe) {
			} catch (IOException ioe) {
				if (log != null)
					log.add(100,
							"PSH::ERROR Output IO error Conn {"
									+ conn.getId() + "}", ioe);
				try {
					socket.close();
				} catch (IOException ioe2) {
				}
			} finally {
				// From here on, every write, flush and checkAlive throws EOFException.
				ASocketChannelDTBlockWriter.this.close();
				try {
					writerSelector.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public final int getMaxBlocksize() {
		return maxblocksize;
	}

	final long getTimeout() {
		return timeout;
	}

	final void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
