/*
 * Dispatches REGISTER_IDLE once the users, groups and components idle signals have all arrived, or
 * when a timer started by the first of them expires, whichever comes first. registerIdleSent,
 * guarded by this object's lock, allows one dispatch until reset() clears the flags; a platform
 * listener calls reset() on UNREGISTER. The dispatch itself runs outside the lock.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvTimeoutListener;
import com.selvolix.utils.MkvTimerRequest;
import com.selvolix.utils.MkvTimerService;

public class RegisterIdleWaiter {
   private final Mkv mkv;
   private boolean usersIdleReceived = false;
   private boolean groupsIdleReceived = false;
   private boolean componentsIdleReceived = false;
   /**
    * Set by whichever path dispatches first, so the other path then does nothing.
    */
   private boolean registerIdleSent = false;
   private final MkvTimerService timer;
   private final RegisterIdleWaiter.TimeoutListener timeoutListener;
   private MkvTimerRequest timerrequest = null;
   /**
    * Keeps the platform listener from being added again after each reset.
    */
   private boolean platformListenerAdded = false;

   RegisterIdleWaiter(Mkv mkv) {
      this.mkv = mkv;
      this.timeoutListener = new RegisterIdleWaiter.TimeoutListener();
      this.timer = new MkvTimerService(mkv, "RegisterIdleWaiter Timer");
   }

   /**
    * Stops the timer service; unlike reset, it leaves the flags unchanged.
    */
   void stop() {
      this.timer.stop();
   }

   synchronized void reset() {
      // Cancelling a pending timer stops a stale timeout from dispatching during the next idle
      // sequence, since registerIdleSent is cleared below.
      if (null != this.timerrequest) {
         this.timer.cancel(this.timerrequest);
         this.timerrequest = null;
      }

      this.usersIdleReceived = false;
      this.groupsIdleReceived = false;
      this.componentsIdleReceived = false;
      this.registerIdleSent = false;
   }

   private void manageIdleTimer() {
      // Only the first idle signal after a reset, with all three flags still clear, schedules the
      // timer and, once only, registers a platform listener.
      if (!this.usersIdleReceived && !this.groupsIdleReceived && !this.componentsIdleReceived) {
         this.timerrequest = this.timer.schedule(this.timeoutListener, 10000000000L);
         if (!this.platformListenerAdded) {
            this.platformListenerAdded = true;
            this.mkv.getPlatform().addPlatformListener(new RegisterIdleWaiter.PlatformEventListener());
         }
      }

   }

   private void manageIdleReceived() {
      synchronized(this) {
         if (!this.registerIdleSent && this.usersIdleReceived && this.groupsIdleReceived && this.componentsIdleReceived) {
            this.registerIdleSent = true;
            // Cancels the timeout so it cannot fire after this dispatch.
            this.timer.cancel(this.timerrequest);
            this.timerrequest = null;
         } else {
            return;
         }
      }

      // Called outside the lock, so the listeners reached through evMain do not run while this
      // object is locked.
      this.mkv.getEventDispatcher().evMain(MkvPlatformEvent.REGISTER_IDLE);
   }

   void onUsersIdleReceived() {
      synchronized(this) {
         // Must run before the flag is set, because it only schedules while all three flags are
         // clear. For users then groups, the users call schedules the timer and the groups call
         // does not.
         this.manageIdleTimer();
         this.usersIdleReceived |= true;
      }
      this.manageIdleReceived();
   }

   void onGroupsIdleReceived() {
      synchronized(this) {
         this.manageIdleTimer();
         this.groupsIdleReceived |= true;
      }
      this.manageIdleReceived();
   }

   void onComponentsIdleReceived() {
      synchronized(this) {
         this.manageIdleTimer();
         this.componentsIdleReceived |= true;
      }
      this.manageIdleReceived();
   }

   class TimeoutListener implements MkvTimeoutListener {
      /**
       * Fires when the idle signals did not all arrive in time; if all three arrived first,
       * registerIdleSent is already set and this returns.
       */
      public void onTimeout() {
         synchronized(RegisterIdleWaiter.this) {
            if (RegisterIdleWaiter.this.registerIdleSent) {
               return;
            }

            RegisterIdleWaiter.this.registerIdleSent = true;
         }

         RegisterIdleWaiter.this.mkv.getEventDispatcher().evMain(MkvPlatformEvent.REGISTER_IDLE);
      }
   }

   class PlatformEventListener implements MkvPlatformListener {
      public void onConnect(String component, boolean connected) {
      }

      public void onComponent(MkvComponent component, boolean registered) {
      }

      public void onMain(MkvPlatformEvent mkvPlatformEvent) {
         switch (mkvPlatformEvent.intValue()) {
            // UNREGISTER clears all state, so the next idle sequence starts over.
            case MkvPlatformEvent.UNREGISTER_code:
               RegisterIdleWaiter.this.reset();
         }

      }
   }
}
