package com.selvolix.utils;

import com.selvolix.mkv.LogWriterFactory;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.WriteStatistics;
import com.selvolix.mkv.qos.MkvQoS;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The AsyncLogFile class implements BitAccessor and FlaggedDataOutput to
 * provide a large, asynchronous buffering mechanism between logging threads
 * and the one disk-writing thread.
 */
public class AsyncLogFile implements BitAccessor, FlaggedDataOutput {

	/**
	 * The buffer that loggers interact with
	 */
	private MkvDataOutput activeBuffer;
	/**
	 * The buffer previously used by the logger but is being flushed by the
	 * writer thread. Once it is flushed, the two MkvDataOutputs are swapped.
	 */
	private MkvDataOutput spareBuffer;
	/**
	 * Writes the contents of spareBuffer to disk
	 */
	private final AsyncLogFileWriter logWriter;
	/**
	 * The number of bytes the active buffer may hold
	 */
	private final int bufferLimit;

	/** Number of dropped messages */
	private int droppedMessages;

	/** The thread running the log writer */
	private Thread logThread;

	/**
	 * The adaptive throttling policy that controls log suspension
	 */
	private AdaptiveLogWaiter throttlePolicy;

	/**
	 * Source of the timestamps for the resume and suspend records
	 */
	private final TimestampProvider clock = new TimestampProvider();

	/**
	 * A pre-formatted timestamp to prepend to the resume and suspend records
	 */
	protected final char[] timestampPrefix = new char[] { '0', '0', ':', '0',
			'0', ':', '0', '0', ':', '0', '0', '0', '0', '0', '0' };

	/**
	 * 
	 * Creates an AsyncLogFile for the specified file name.
	 * 
	 * @param mkv
	 *            The mkv at the root of this instance.
	 * @param filepath
	 *            The name of the log file.
	 * @param bufferLimit
	 *            The size in bytes of each buffer (at least 1024).
	 * @param flushRate
	 *            The flush rate handed to the log writer.
	 * 
	 */
	public AsyncLogFile(Mkv mkv, String filepath, int bufferLimit,
			int flushRate, long maxsize,
			AtomicInteger waitingLoggingThreadsCount) {
		this(filepath, bufferLimit, flushRate, maxsize,
				PrivateMkvProxy.getLogIOStats(mkv), new NanoTimeTracker(),
				new DefaultAdaptiveLogWaiterFactory(), new DefaultBufferFactory(
						mkv), new DefaultAsyncLogFileWriterFactory(),
				new MkvThreadFactory(mkv), mkv.getProperties()
						.getAdaptLogMaxSyncWaitMSecs(), mkv.getProperties()
						.getAdaptLogMinDiskThroughput(),
				waitingLoggingThreadsCount);
	}

	/**
	 * Allows the stubbing out of all secondary objects.
	 * 
	 * @param filepath
	 * @param bufferLimit
	 * @param flushRate
	 * @param logIOStats
	 * @param timeTracker
	 * @param adaptiveLogWaiterFactory
	 * @param mkvBufferFactory
	 * @param logFileWriterFactory
	 * @param threadFactory
	 * @param adaptLogMaxSyncWaitNanos
	 * @param adaptLogMinDiskThroughput
	 */
	AsyncLogFile(String filepath, int bufferLimit, int flushRate, long maxsize,
			WriteStatistics logIOStats, TimeTracker timeTracker,
			AdaptiveLogWaiterFactory adaptiveLogWaiterFactory,
			MkvBufferFactory mkvBufferFactory,
			AsyncLogFileWriterFactory logFileWriterFactory,
			ThreadProvider threadFactory, long adaptLogMaxSyncWaitNanos,
			long adaptLogMinDiskThroughput,
			AtomicInteger waitingLoggingThreadsCount) {

		// Sizes below 1024 bytes are raised to 1024, so half the buffer is never less than 512
		// bytes.
		if (bufferLimit < 1024)
			bufferLimit = 1024;

		this.bufferLimit = bufferLimit;
		// Two buffers of equal size: loggers fill the active one while the writer thread drains
		// the spare, and swapBuffers exchanges them.
		activeBuffer = mkvBufferFactory.createBuffer(bufferLimit);
		spareBuffer = mkvBufferFactory.createBuffer(bufferLimit);

		// The policy and the writer both receive this instance while it is still being
		// constructed, so the buffers are created before either.
		throttlePolicy = adaptiveLogWaiterFactory.create(logIOStats,
				this, timeTracker, adaptLogMaxSyncWaitNanos,
				adaptLogMinDiskThroughput, waitingLoggingThreadsCount);

		logWriter = logFileWriterFactory.create(this, filepath, flushRate,
				maxsize, logIOStats, timeTracker);

		logThread = threadFactory.newThread(MkvQoS.ThreadCategory.LOG, logWriter);
		logThread.setName("LOG(" + filepath + ")");

		// Start the thread last: the writer may call back into this instance as soon as it runs,
		// and every field it reaches is assigned by now.
		logThread.start();
	}

	/**
	 * Shuts down the writer and waits up to two seconds for its thread to
	 * terminate, unless called from that thread.
	 */
	public void shutdown() throws IOException {
		logWriter.shutdown();

		// An interrupt ends the wait early and shutdown still returns normally.
		try {
			// Joining from the writer thread itself would only stall for the full two seconds,
			// since a thread cannot end while it waits on itself.
			if (logThread != Thread.currentThread()) {
				logThread.join(2000);
			}
		} catch (InterruptedException x) {
		}
	}

	/**
	 * Waits on this instance for up to the given number of milliseconds.
	 */
	@Override
	public synchronized void set(int millis) {
		try {
			// A zero timeout waits until wakeWriter is called; the wait releases this monitor, so
			// loggers keep writing meanwhile.
			this.wait(millis);
		} catch (Exception e) {
			// A negative timeout or an interrupt lands here and the method returns at once.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Wakes all threads waiting on this instance.
	 */
	public synchronized void wakeWriter() {
		this.notifyAll();
	}

	/**
	 * Returns true only when there is room for towrite more bytes in the
	 * active buffer. Wakes the writer once the buffer passes half full and
	 * records a resume line if messages were dropped.
	 * 
	 * @param towrite bytes
	 */
	@Override
	public synchronized boolean isSet(int towrite) {
		// A negative size never counts as room.
		if (towrite < 0) {
			return false;
		}

		int size = activeBuffer.size();
		int half = bufferLimit / 2;

		// Wakes the writer only on the write that crosses half: with bufferLimit 1024, size 500
		// and towrite 20 gives 520 > 512, and a later write starting at 520 does not wake it
		// again.
		if ((size <= half) && ((size + towrite) > half)) {
			logWriter.wakeUp();
		}

		// Strictly less than the limit, so size 1000 plus 24 bytes is refused at 1024.
		if ((size + towrite) < bufferLimit) {
			if (droppedMessages > 0) {
				try {
					// timestampPrefix is shared by the suspend and resume records; both fill it
					// inside synchronized methods, so their timestamps cannot interleave.
					LogWriterFactory.formatTime(clock.now(),
							timestampPrefix, 1);

					// Goes through writeLogLine, so it skips admission, and its own length is not
					// part of the room check above.
					writeLogLine(new String(timestampPrefix)
							+ "|# Logging Resumed - " + droppedMessages
							+ " messages lost\n");
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				// Reset even when the resume record failed to write, so it is attempted only once
				// per run of drops.
				droppedMessages = 0;
			}

			return true;
		}

		return false;
	}

	/**
	 * An "admission control" test on writing a message to the logger, decided
	 * by the throttling policy. A refused message is counted as dropped, and
	 * the first refusal records a suspension line in the buffer.
	 * 
	 * @param towrite bytes
	 */
	synchronized boolean admit(int towrite) {
		if (towrite < 0) {
			return false;
		}
		// Only the first refusal in a run writes the suspension record; later ones just count, and
		// isSet writes one resume record with the total.
		if (!throttlePolicy.tryInsert(towrite)) {
			// Timed-out
			if (droppedMessages == 0) {
				// Insert the line saying that insert was stopped
				try {
					LogWriterFactory.formatTime(clock.now(),
							timestampPrefix, 1);

					writeLogLine(new String(timestampPrefix)
							+ "|# Logging Suspended (Logging buffer full) - "
							+ "Detected I/O TPut: "
							+ throttlePolicy.getLastThroughput()
							+ ", SyncWaitTimeMsec: "
							+ throttlePolicy.getWaitMillis()
							+ ", SyncWaitThreadsSus: "
							+ throttlePolicy.getWaitingThreads() + "\n");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			droppedMessages++;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Inserts a string without causing a recursive admission control test
	 * 
	 * @param line
	 *            The message line to write
	 */
	synchronized void writeLogLine(String line) throws IOException {
		// Called from admit and isSet while they already hold this monitor; the lock is reentrant,
		// so this does not block.
		activeBuffer.writeBytes(line);
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param b
	 * @param off
	 * @param len
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len)
			throws IOException {
		if (admit(len)) {
			activeBuffer.write(b, off, len);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param b
	 */
	@Override
	public synchronized void write(byte[] b) throws IOException {
		if (admit(b.length)) {
			activeBuffer.write(b);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param b
	 */
	@Override
	public synchronized void write(int b) throws IOException {
		if (admit(1)) {
			activeBuffer.write(b);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeBoolean(boolean v) throws IOException {
		if (admit(1)) {
			activeBuffer.writeBoolean(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeByte(int v) throws IOException {
		if (admit(1)) {
			activeBuffer.writeByte(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param s
	 */
	@Override
	public synchronized void writeBytes(String s) throws IOException {
		// writeBytes emits one byte per character, hence the plain length.
		if (admit(s.length())) {
			activeBuffer.writeBytes(s);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeChar(int v) throws IOException {
		if (admit(2)) {
			activeBuffer.writeChar(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param s
	 */
	@Override
	public synchronized void writeChars(String s) throws IOException {
		if (admit(s.length() * 2)) {
			activeBuffer.writeChars(s);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeDouble(double v) throws IOException {
		if (admit(8)) {
			activeBuffer.writeDouble(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeFloat(float v) throws IOException {
		if (admit(4)) {
			activeBuffer.writeFloat(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeInt(int v) throws IOException {
		if (admit(4)) {
			activeBuffer.writeInt(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeLong(long v) throws IOException {
		if (admit(8)) {
			activeBuffer.writeLong(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param v
	 */
	@Override
	public synchronized void writeShort(int v) throws IOException {
		if (admit(2)) {
			activeBuffer.writeShort(v);
		}
	}

	/**
	 * This write delegates to the underlying mkv buffer, only if admitted by
	 * {@link #admit(int)}.
	 * 
	 * @param str
	 */
	@Override
	public synchronized void writeUTF(String str) throws IOException {
		if (admit(str.length() * 2)) {
			activeBuffer.writeUTF(str);
		}
	}

	/**
	 * Used by the log writer (e.g. {@link AsyncLogFileWriter}) to discover the
	 * number of bytes to flush.
	 */
	int spareSize() {
		return spareBuffer.size();
	}

	/**
	 * A direct reference to the bytes to flush ({@link #spareSize()}
	 * reports how many bytes to pull from the returned buffer).
	 */
	byte[] spareBytes() {
		return spareBuffer.getBuffer();
	}

	/**
	 * Tells the {@link AsyncLogFile} that the {@link AsyncLogFileWriter} has
	 * flushed the spare buffer.
	 */
	void clearSpare() {
		spareBuffer.reset();
	}

	/**
	 * Accesses the buffer loggers write to directly, allowing them to pass the
	 * raw bytes through to it.
	 * 
	 * @return mkvDataOutput
	 */
	MkvDataOutput activeBuffer() {
		// Writes through this reference bypass admit and are not guarded by this object's lock.
		return activeBuffer;
	}

	/**
	 * Exchanges the active and spare buffers.
	 */
	synchronized void swapBuffers() {
		// Synchronized so no logger writes into a buffer while it changes role.
		MkvDataOutput temp = spareBuffer;

		spareBuffer = activeBuffer;
		activeBuffer = temp;
	}

	/**
	 * True when the bytes held in the {@link #activeBuffer()} are less
	 * than half the buffer limit.
	 * 
	 * @return boolean
	 */
	synchronized boolean isBelowHalf() {
		// Strict: with bufferLimit 1024, a size of exactly 512 is not below half.
		return activeBuffer.size() < (bufferLimit / 2);
	}

	/**
	 * Delegates to {@link AsyncLogFileWriter#consumeRotated()} of the
	 * underlying writer.
	 */
	@Override
	public boolean isReady() {
		return logWriter.consumeRotated();
	}
}
