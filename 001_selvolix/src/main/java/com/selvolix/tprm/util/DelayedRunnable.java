/*
 * Runs a subclass callback after a fixed pause: run sleeps for delayMSecs, then calls
 * onDelayCompleted, and logs each stage through Log, tagged with the instance's numeric id.
 */
package com.selvolix.tprm.util;

import com.selvolix.tprm.mkv.MkvLogger;

public abstract class DelayedRunnable implements Runnable {
	private static long nextId=1;
	/**
	 * Ids come from a static counter in construction order, starting at 1.
	 */
	private final long id=nextId++;
	protected final int delayMSecs;
	public DelayedRunnable(int delayMSecs) {
		this.delayMSecs=delayMSecs;
	}
	@Override
	public void run() {
		Log("StartDelay %d msecs", delayMSecs);
		delay();
		Log("EndDelay %d msecs", delayMSecs);
		// Exceptions from the callback are logged and swallowed, so they never leave run; an
		// interrupted sleep is also only logged, and the callback still runs.
		onDelayCompletedNoThrow();
		Log("Finished");
	}
	private void onDelayCompletedNoThrow()
	{
		try {
			onDelayCompleted();
		}
		catch(Exception ex) {
			Log("%s", ex.toString());
			ex.printStackTrace();
		}
	}
	protected abstract void onDelayCompleted();
	private void delay() {
		try {
			Thread.sleep(delayMSecs);
		} catch (InterruptedException e) {
			Log(e.toString());
			e.printStackTrace();
		}
	}
	public void Log(String format, Object... args) {
		MkvLogger.getLogger().add(String.format(
				"%s[%d]> %s [%s]", 
				this.getClass().getSimpleName(), 
				this.id, 
				String.format(format, args),
				this.toString()));
	}
}
