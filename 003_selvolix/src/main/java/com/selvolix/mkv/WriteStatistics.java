package com.selvolix.mkv;

/**
 * Write counters. Updates are synchronized. The fields are volatile so the plain getters can read
 * them without the lock.
 */
public class WriteStatistics {
	private volatile int suspensions = 0;
	private volatile long bytesWritten = 0;
	private volatile int untracedInserts = 0;
	private volatile long syncTimeMillis = 0;
	private volatile long elapsedNanos = 0;
	
	public synchronized void recordWrite(int bytes, long elapsedNanoSecs) {
		// Negative inputs are rejected, so the totals only decrease through reset().
		if (bytes < 0 || elapsedNanoSecs < 0L) {
			throw new IllegalArgumentException();
		}
		
		bytesWritten += bytes;
		elapsedNanos += elapsedNanoSecs;
	}
	
	public synchronized void recordSync(boolean traceInserted, long elapsedSyncTimeMillis
			, int syncLogThreadsSuspensions) {
		
		if (!traceInserted) {
			untracedInserts++;
		}
		
		// Sync time is weighted by the number of suspended threads. For example, 5 ms with 3
		// threads adds 15 ms and 3 suspensions. A non-positive time records neither.
		if (elapsedSyncTimeMillis > 0) {
			syncTimeMillis += elapsedSyncTimeMillis * syncLogThreadsSuspensions;
			suspensions += syncLogThreadsSuspensions;
		}
	}
	
	/**
	 * Retrieves the total number of bytes written. This counter is not reset
	 * until the statistics are reset.
	 * @return the total number of bytes written since the last reset.
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}
	
	/**
	 * Returns the average number of bytes written per second.
	 * This number is calculated from the total elapsed time of the writes.
	 * @return the average number of bytes per second, or 0 if no time elapsed
	 */
	public synchronized long getBytesPerSecond() {
		// For example, 2,000,000 bytes over 500,000,000 ns gives 4,000,000 bytes/s.
		return (long)(elapsedNanos != 0 ? bytesWritten/(elapsedNanos/1E9) : 0);
	}
	
	/**
	 * Retrieves the total number of suspensions on the log thread.
	 */
	public int getSuspensions() {
		return suspensions;
	}
	
	public int getUntracedInserts() {
		return untracedInserts;
	}
	
	public long getSyncTimeMillis() {
		return syncTimeMillis;
	}
	
	public synchronized void reset() {
		suspensions = 0;
		bytesWritten = 0;
		elapsedNanos = 0;
		untracedInserts = 0;
		syncTimeMillis = 0;
	}
	
	long getElapsedNanos() {
		return elapsedNanos;
	}
}
