package com.selvolix.mkv;

import com.selvolix.mkv.qos.MkvQoS;

/**
 * Class to schedule regular callbacks for an internal timer. Timers can be started and
 * stopped during execution. Use <code>close()</code> to stop the timer and release related resources.
 * <p>
 * After creation the <code>start()</code> method needs to be called for the timer to start scheduling,
 * otherwise no callback will be executed.
 */
public abstract class InternalMkvTimer {
			
	private final Mkv  		 			mkv;
	/**
	 * volatile so that a setNextDelay from another thread is seen at the timer thread's next wait.
	 */
	private volatile int 			 		delay;
	private final Object 		 			udata;
	/**
	 * Guarded by sem. Nothing in this class sets it back to true after close().
	 */
	private boolean 			 			on = true;
	private final Object 		 			sem = new Object();
	private final String 		 			name;
	private final Thread 		 			thread;
	
	
	public void setNextDelay(int delay) {
		this.delay = delay;
	}
	
	/**
	 * Constructor.
	 * @param name 		 a string the MKV-related thread will be labeled with
	 * @param delay		 the interval, expressed in milliseconds, between two subsequent
	 * 					 run-callbacks.
	 * @param udata		 an object passed as second argument of run-callbacks.
	 */
	public InternalMkvTimer(String name, int delay, Object udata) {
		this(Mkv.getInstance_int(), name, delay, udata);
	}

	/**
	 * Constructor
	 * @param mkv		 the Mkv instance.
	 * @param name 		 a string the MKV-related thread will be labeled with
	 * @param delay		 the interval, expressed in milliseconds, between two subsequent
	 * 					 run-callbacks.
	 * @param udata		 an object passed as second argument of run-callbacks.
	 */
	public InternalMkvTimer(Mkv mkv, String name, int delay, Object udata) {
		this.mkv = mkv;
		this.name = name;
		thread = mkv.getMkvThread(MkvQoS.ThreadCategory.TIMER, new TRunnable());
		this.delay = delay;
		this.udata = udata;
		thread.setName(name);
	}
	
	/**
	 * Abstract method implemented by extending subclasses
	 * @param ms    the current time in milliseconds (System.currentTimeMillis).
	 * @param udata any object, including null. The one passed to the constructor.
	 * @return <b>true</b> to be called again, <b>false</b> to close the
	 * internal timer and stop scheduling new callbacks.
	 */
	public abstract boolean call(long ms, Object udata);
	
	private final class TRunnable implements Runnable {
		
		public void run() {
		    mkv.checkValidity();
			while(true)
			{				
				try {
					try
					{
					    // The callback runs before any wait, so the first call comes right after
					    // start(). Returning false ends the thread, and any Throwable is logged
					    // while the loop keeps going.
					    if (!call(System.currentTimeMillis(),udata))
					        break;
					}
					catch (Throwable t) {
                        if (mkv.checkLog(100)) try {
                            mkv.log.add(100,"PSH::ERROR Timer '"+name+"' Exception in user-defined listener",t);
                        } catch (Exception eee) {}
					}
					// on is checked before and after the wait, so a close() during the callback or
					// the wait ends the loop without another call. A delay of 0 makes Object.wait
					// block until wakeup() or close() notifies.
					synchronized (sem) {
						if (!on) break;
						sem.wait(delay);
						if (!on) break;
					}
				} catch (InterruptedException ie) {
                    if (mkv.checkLog(100)) try {
                        mkv.log.add(100,"PSH::ERROR Timer '"+name+"' interrupted",ie);
                    } catch (Exception eee) {}
				}
			}
		}
	}
	
	/**
	 * Stops the timer and release all the resources.
	 * @return  <b>true</b> if the timer was closed, <b>false</b> if the
	 * timer was already closed.
	 */
	public boolean close()
	{
		// A second close returns false. The finally block still runs, joining for at most 2000 ms,
		// but it skips the join when called on the timer thread itself, such as from inside
		// call().
		try
		{
			synchronized (sem)
			{
				if (!on) return false;
				on = false;
				sem.notify();
				return true;
			}
		}  		
		finally {
			if (thread != Thread.currentThread()) try {
				thread.join(2000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Ends the current wait early, so the next callback runs at once.
	 */
	void wakeup() {
		synchronized (sem)
		{
			sem.notify();
		}
	}

	/**
	 * A Thread can be started only once; a second call throws IllegalThreadStateException.
	 */
	public void start() {
		thread.start();
	}
}
