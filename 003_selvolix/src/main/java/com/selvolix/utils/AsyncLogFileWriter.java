/*
 * Runs as a background thread that drains the spare half of an AsyncLogFile double buffer into a
 * log file, appending after any existing content. The run loop waits and swaps buffers while
 * nothing is spare, then writes the spare bytes. When the next write would pass maxSize, it first
 * renames the file to the first free numbered name and opens a fresh one. A failed open, rename or
 * write leaves the loop to retry after a ten-second pause. On shutdown it writes whatever both
 * buffers still hold and closes the file.
 */
package com.selvolix.utils;

import com.selvolix.mkv.WriteStatistics;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncLogFileWriter implements Runnable {

	private volatile boolean running = true;
	private String filePath;
	// sleep time between disk flush when both write calls and
	// wakeUp() come rarely
	private int sleepTime;
	private RandomAccessFile file;

	private long bytesWritten = 0;
	// approx maximum size of a single logfile in bytes
	// after rotateFile() is called a new file is opened
	// and the old one is closed.
	private long maxSize;

	private static final int RETRY_DELAY_MS = 10 * 1000; // 10 sec = 0.17
															// minutes

	private final WriteStatistics mkvStats;
	private final AsyncLogFile dataOutput;

	private final TimeTracker timeTracker;
	
	/**
	 * Set after a successful rename; consumeRotated clears it atomically, so each rotation is
	 * reported to one caller.
	 */
	private AtomicBoolean rotated = new AtomicBoolean(false);
	/** Set by wakeUp, guarded by this. */
	private boolean wakeup;

	
	public AsyncLogFileWriter(AsyncLogFile fileDataOutput, String filepath,
			int flushRate, long maxsize, WriteStatistics writeStats,
			TimeTracker timeTracker) {
		this.dataOutput = fileDataOutput;
		this.filePath = filepath;
		this.sleepTime = flushRate;
		this.maxSize = maxsize;
		this.mkvStats = writeStats;
		this.timeTracker = timeTracker;
	}

	synchronized void wakeUp() {
		this.wakeup = true;
		this.notify();
	}

	synchronized void shutdown() {
		this.running = false;
		this.wakeUp();
	}

	void openFile() {
		try {
			// In "rws" mode each write reaches storage synchronously with its metadata; seeking to
			// the length appends, and existing bytes count toward maxSize.
			this.file = new RandomAccessFile(filePath, "rws");
			this.bytesWritten = file.length();
			file.seek(this.bytesWritten);
		} catch (IOException ex) {
			this.file = null;
		}
	}

	private void rotateFile() {
		closeFile();
		// If the rename fails, file stays null and run retries.
		if (!AsyncLogFileWriter.archiveFile(filePath))
			return;
		rotated.set(true);
		openFile();
	}

	static String ARCHIVE_SUFFIXES[] = new String[] { ".gzip", ".gz", ".tar",
			".tgz", ".zip", ".7z", ".rar", ".xg" };

	/**
	 * Skips every count whose plain name or any archive-suffixed name exists: with log.1 and
	 * log.2.gz present, the file is renamed to log.3. Returns renameTo's result.
	 */
	public static final boolean archiveFile(String filepath) {
		int count = 1;

		File oldFile = new File(filepath);
		File newFile = null;
		boolean exists;

		do {
			newFile = new File(filepath + "." + count);
			exists = newFile.exists();
			if (!exists) {
				for (int idx = 0; idx < ARCHIVE_SUFFIXES.length && !exists; idx++) {
					File zippedFile = new File(filepath + "." + count
							+ ARCHIVE_SUFFIXES[idx]);
					exists = zippedFile.exists();
				}
			}
			count++;
		} while (exists);

		return oldFile.renameTo(newFile);
	}

	private void closeIfInvalid() {
		if (this.file == null)
			return;
		try {
			if (file.getFD().valid())
				return;
			closeFile();
		} catch (IOException ex) {
			closeFile();
		}
	}

	private void closeFile() {
		if (this.file == null)
			return;
		try {
			file.close();
		} catch (IOException ex) {
			return;
		} finally {
			// Runs even if close fails, so a later openFile counts from the file's length again.
			this.bytesWritten = 0;
			file = null;
		}
	}

	public void waitMillis(int timeout) {
		try {
			synchronized (this) {
				// Waits only if no wakeUp arrived since the last wait and the writer is still
				// running; clearing wakeup consumes that signal so the next call blocks again.
				if (!wakeup && running)
					this.wait(timeout);
				wakeup = false;
			}
		} catch (InterruptedException ex) {
		}
	}

	long getBytesWritten() {
		return bytesWritten;
	}

	synchronized boolean isRunning() {
		return running;
	}

	@Override
	public void run() {

		if (file == null)
			openFile();

		while (running) {
			// While the spare buffer is empty, pauses only when isBelowHalf is true, then swaps
			// buffers and checks again.
			while (dataOutput.spareSize() == 0 && running) { // wait for write
				if (dataOutput.isBelowHalf()) {
					this.waitMillis(sleepTime);
				}
				dataOutput.swapBuffers();
			}
			if (file == null) {
				openFile();
				if (file == null) {
					waitMillis(RETRY_DELAY_MS);
				}
			}
			if (file != null) {
				int wsize = dataOutput.spareSize();
				if (wsize > 0) {
					// A maxSize of zero or less disables rotation; with maxSize 1000, 900 bytes
					// written and 200 spare, the file rotates before the write.
					if (maxSize > 0 && bytesWritten + wsize > maxSize) {
						rotateFile();
						if (file == null) {
							waitMillis(RETRY_DELAY_MS);
							continue;
						}
					}
					writeBuffer(wsize);
				} // if wsize > 0
			} // if (file != null)
		}// while(running)
		// Writes out what is still buffered before closing.
		if (file == null)
			openFile();
		if (file != null) {
			try {
				// Two passes: the first writes the spare half, the swap brings the other half
				// over, and the second pass writes that.
				for (int i = 0; i < 2; i++) {
					if (dataOutput.spareSize() > 0) {
						file.write(dataOutput.spareBytes(), 0, dataOutput.spareSize());
						dataOutput.clearSpare();
					}
					dataOutput.swapBuffers();
				}
			} catch (IOException ex) {
			}
		}
		closeFile();
	}

	void writeBuffer(int wsize) {
		try {
			this.timeTracker.start();
			file.write(dataOutput.spareBytes(), 0, wsize);
			// Times only the write call, so recordWrite gets the byte count and the nanoseconds
			// spent on disk.
			long elapsedTime = this.timeTracker.elapsed();
			bytesWritten += wsize;
			// Called only after a successful write. On failure, neither clearSpare nor the
			// statistics update runs.
			dataOutput.clearSpare();
			this.mkvStats.recordWrite(wsize, elapsedTime);
			dataOutput.wakeWriter();
		} catch (EOFException eof) {
			// End-of-file drops the handle so the next loop reopens it; other errors keep the
			// handle while its descriptor stays valid.
			closeFile();
			waitMillis(RETRY_DELAY_MS);
		} catch (IOException ioe) {
			closeIfInvalid();
			waitMillis(RETRY_DELAY_MS);
		}
	}
	
	public boolean consumeRotated() {
		return rotated.compareAndSet(true, false);
	}
}
