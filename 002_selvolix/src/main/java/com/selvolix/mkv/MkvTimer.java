package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 *  An abstract class for receiving a periodic call.
 * To use a timer, you must extend this class and provide a call method
 * which will be executed periodically at the specified delay. The call
 * method must return a <code>boolean</code> value : normally, it should
 * return <code>true</code> so that the timer will continue and will be
 * called again after the delay interval. To stop the timer, return
 * <code>false</code> from the call method, and the timer will be stopped.
 * <p>
 * The delay is specified in the constructor in milliseconds.
 * <p>
 * The first call is issued as soon as the timer thread runs. Each following
 * call is issued once the delay has elapsed after the end of the previous
 * call, or earlier if the timer is woken up.
 * <p>
 * The user supplied action should be fast enough to get rid of problems
 * related to the asynchronous behavior of the timer.
 * </p>
 */
@Keep
@KeepPublicClassMemberNames
public abstract class MkvTimer extends Thread {

  private final Mkv mkv;
  private final int delay;
  private final Object udata;
  /**
   * Guarded by sem. It is set from the result of each call and cleared by close().
   */
  private boolean on = true;
  private final Object sem = new Object();

  /**
   * Creates a new timer.
   * @param name the timer's name.
   * @param d the timer's delay.
   * @param ud user-dependent data to pass to the timer at each call
   */
  public MkvTimer (String name, int d, Object ud) {
    this (Mkv.getInstance_int(), name, d, ud);
  }

  /**
   * Creates a new timer.
   * @param mkv the Mkv instance the timer belongs to.
   * @param name the timer's name.
   * @param d the timer's delay.
   * @param ud user-dependent data to pass to the timer at each call
   */
  public MkvTimer(Mkv mkv, String name, int d, Object ud) {
    super(mkv.getProperties().getThreadGroup(), name);
    this.mkv = mkv;
    delay = d;
    udata = ud;
  }

  /**
   * Todo when timer is up.
   * @param epoch epoch time in millisecs when calling this method.
   * @param udata the user-dependent data given to the constructor.
   * @return <code>true</code> to keep the timer running.
   */
  public abstract boolean call(long epoch, Object udata);

  @Override
  public void run () {
    // Runs once, before the first call.
    mkv.checkValidity();
    while (true) {
      try {
        boolean res = call(System.currentTimeMillis(), udata);
        synchronized (sem) {
          // The result is stored under the lock so that close() can report whether the timer was
          // still running.
          on = on && res;
          if (!on) {
            break;
          }
          // Returns early when close() or wakeup() notifies. A delay of 0 waits until notified.
          sem.wait(delay);
          // Checked again after waking, so a close() during the wait stops the timer without
          // another call.
          if (!on) {
            break;
          }
        }
      }
      catch (Exception e) {
        // Exceptions from call(), including an interrupt of the wait, are only logged. The loop
        // keeps running.
        if (mkv.checkLog(100)) {
          mkv.log.add(100, "PSH::ERROR Timer '" + getName() + "' interrupted", e);
        }
      }
    }
  }

  /**
   * Close (i.e. stop) this timer if it is running.
   * @return <code>true</code> if the timer was stopped by this operation,
   * <code>false</code> otherwise.
   */
  public boolean close () {
    synchronized (sem) {
      if (on) {
        on = false;
        // Wakes the waiting timer thread so it exits now instead of after the delay.
        sem.notify();
        return true;
      }
      return false;
    }
  }

  /**
   * Makes the next call happen early, without changing the running state.
   */
  void wakeup () {
    synchronized (sem) {
      sem.notify();
    }
  }

}
