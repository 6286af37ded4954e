package com.selvolix.mkv;

import com.selvolix.mkv.qos.MkvQoS;

/**
 * This class represents a periodic timer.
 * Subclasses must redefine the onTick callback
 * method to perform an action upon timer expiration.
 * The onTick method should return true in normal
 * conditions; if it returns false the timer will be
 * permanently disabled.
 * <P>
 * <B>
 * onTick may still be called after stop() returns,
 * since stop() waits only a limited time for the
 * timer thread to terminate.
 * </B> 
 */
public abstract class PeriodicTimer {

    /**
     * The MKV object associated to this class
     */
	private final Mkv mkv;
    
    /**
     * Delay in milliseconds
     */
    private volatile int delay;
    
    /**
     * Object to be passed back to onTick callback
     */
    private final Object userData;
    
    /**
     * Boolean variable that indicates if the thread
     * should be running or should be terminated. Also
     * used to implement stop.
     */
    private boolean running = true;

    /**
     * Object to lock on when running variable is accessed
     * or when we need to call wait/notify.
     */
    private final Object lock = new Object();
    
    /**
     * The timer name
     */
    private final String name;
    
    /**
     * The thread
     */
    private final Thread thread;
    
    /**
     * Volatile because it is set from other threads. The timer thread reads it before each wait,
     * so a new delay applies from the next wait, not the one in progress.
     */
    public void setDelay(int delay) {
    	this.delay = delay;
    }
    
    /**
     * Create a periodic timer with a specific delay, passing an application
     * object back in the callback.
     * Note: the timer is not started yet, start2() must be called
     * 
     * @param name The timer name, also used as thread name
     * @param d Delay between callback calls, in milliseconds
     * @param ud Object to be passed back in the onTick callback;
     * this can be used for by the application to determine which timer
     * fired
     */
    public PeriodicTimer(String name, int d, Object ud) {
    	// Uses the started Mkv instance; the other constructor takes it explicitly.
    	this(Mkv.getStartedInstance(), name, d, ud);
    }
    
    /**
     * Create a periodic timer with a specific delay, passing an application
     * object back in the callback.
     * Note: the timer is not started yet, start2() must be called
     * 
     * @param mkv The Mkv instance
     * @param name The timer name, also used as thread name
     * @param d Delay between callback calls, in milliseconds
     * @param ud Object to be passed back in the onTick callback;
     * this can be used for by the application to determine which timer
     * fired
     */
    public PeriodicTimer(Mkv mkv, String name, int d, Object ud) {
    	this.mkv = mkv;
    	this.name = name;
        // The thread is only created here; nothing runs until start2().
        thread = mkv.getMkvThread(MkvQoS.ThreadCategory.TIMER, new TimerLoop());
        delay = d;
        userData = ud;
        thread.setName(name);
    }

    /**
     * Subclasses implement this method to receive callback
     * on the timer.
     * 
     * @param timestamp Time at which the callback is run
     * @param userObject Object initially passed in the
     * constructor
     * @return True if the timer should keep on running,
     * false if it should be stopped
     */
    public abstract boolean onTick(long timestamp, Object userObject);

    /**
     * The timer loop
     */
	private final class TimerLoop implements Runnable {
		@Override
		public void run() {
            mkv.checkValidity();
            while (true) {
                try {
                	try {
                		if (!onTick(System.currentTimeMillis(), userData)) {
                			return;
                		}
                	} catch (Throwable t) {
                		if (mkv.checkLog(100)) {
                			try {
                				mkv.log
                				.add(
                						100,
                						"PSH::ERROR Timer '"
                						+ name
                						+ "' Exception in user-defined listener",
                						t);
                			} catch (Exception e) {
                				// Ignore, can't call with exception
                			}
                		}
                	}
                	// The first onTick runs as soon as the thread starts, before any wait. An
                	// exception from onTick is logged and the timer keeps going; only a false
                	// return ends it.
                	synchronized (lock) {
                		// Checked before waiting so that a stop() issued while onTick ran ends the
                		// loop at once instead of after one more delay.
                		if (!running) {
                			return;
                		}
                		// A delay of 0 waits until stop() or wakeUp() notifies. The wait also
                		// returns early on those notifications.
                		lock.wait(delay);
                		// Re-checked after waking, because a stop() notification and a timeout or
                		// wakeUp() look the same here.
                		if (!running) {
                			return;
                		}
                	}
                } catch (InterruptedException ie) {
                	// An interrupt is logged and the loop continues, so onTick runs again straight
                	// away without waiting out the delay.
                	if (mkv.checkLog(100)) {
                		try {
                			mkv.log.add(
                					100,
                					"PSH::ERROR Timer '" + name
                					+ "' interrupted", ie);
                		} catch (Exception e) {
                			// Ignore, can't call with exception
                		}
                	}
                }
            }
        }
	};
	
    /**
     * Permanently disable the timer. The timer may react slowly to
     * this method being called, in particular if its thread is running
     * the user-provided onTick handler.
     * Since the method may fail on joining the thread, therfore not
     * terminating it, it may return true, yet the onTick method may
     * still be called after stop returns.
     * 
     * @return True if the timer was correctly stopped, false if this
     * method was already called perviously.
     */
    public boolean stop() {
    	try {
    		synchronized (lock) {
        		if (running) {
        			running = false;
        			// notify is enough because only the timer thread waits on lock.
        			lock.notify();
        			return true;
        		}
        		return false;
    		}
    	} finally {
    		// Skipped on the timer thread itself, e.g. when stop() is called from onTick, since a
    		// thread joining itself would block for the full timeout. Joining runs even when
    		// stop() returns false.
    		if (thread != Thread.currentThread()) {
    			try {
					// Waits at most 2 seconds, so onTick may still be running or run again after
					// this returns. If start2() was never called, join returns immediately.
					thread.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
    		}
    	}
    }
    
    /**
     * Wake up the timer thread so that onTick is called
     * without waiting for the full delay.
     */
    void wakeUp(){
        synchronized (lock){
            // Has no effect if the timer thread is inside onTick at this moment; its next wait
            // then lasts the full delay.
            lock.notify();
        }
    }

    /**
     * Start the timer thread.
     */
    public void start2() {
    	thread.start();
    }
}
