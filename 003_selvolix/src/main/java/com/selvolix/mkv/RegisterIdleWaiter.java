/*
 * Decides when to raise the REGISTER_IDLE platform event. Four readiness flags are set through the
 * mark methods, and the first mark after construction or reset arms a timeout. The event fires
 * once per cycle, either when all four flags are set or when the timeout expires, whichever comes
 * first. A platform listener, added once, calls reset on main event value 2 to start a new cycle.
 * The flags are guarded by this object's monitor, while the event itself is fired outside it.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvTimeoutListener;

public class RegisterIdleWaiter {
	
	private final Mkv mkv;
	
	class IdleTimeoutListener implements MkvTimeoutListener {
		@Override
		public void onTimeout() {
			synchronized (RegisterIdleWaiter.this) {
				// idleFired is shared with fireIdleIfReady, so whichever path gets here first
				// fires the event and the other returns.
				if (idleFired) return;
				idleFired = true;
			}
			mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.REGISTER_IDLE);
		}
	}
	
	class PlatformEventListener implements MkvPlatformListener {

		@Override
		public void onComponent(MkvComponent component,
				boolean registered) {
		}

		@Override
		public void onConnect(String component, boolean connected) {
		}

		@Override
		public void onMain(MkvPlatformEvent event) {
			switch (event.intValue()) {
				case 2:
					// This falls through to the empty default, so only value 2 triggers a reset.
					reset();
				default:
					break;
			}
		}
	}
	
	private boolean platformReady	 = false;
	private boolean sessionReady	 = false;
	private boolean entitlementsReady = false;
	private boolean dataReady		 = false;
	private boolean idleFired		 = false;
	private boolean platformListenerAdded = false;
	
	private final com.selvolix.utils.TimeoutScheduler timer;
	private final IdleTimeoutListener	idleListener;
	private com.selvolix.utils.ScheduledTimeout 	idleTask	= null;
	
	RegisterIdleWaiter(Mkv mkv) {
		this.mkv = mkv;
		this.idleListener = new IdleTimeoutListener();
		this.timer = new com.selvolix.utils.TimeoutScheduler(mkv, "RegisterIdleWaiter Timer");
	}
	
	void shutdown() {
		timer.shutdown();
	}
	
	synchronized void reset() {
		// Cancelling the armed timeout stops a stale cycle from firing after the flags are
		// cleared.
		if (null != idleTask) { timer.cancel( idleTask ); idleTask = null; }
		platformReady	 = false;
		sessionReady	 = false;
		entitlementsReady = false;
		dataReady		 = false;
		idleFired		 = false;
	}
	
	// Arms the idle timeout on the first readiness mark
	private void startIdleWait() {
		// All flags still being false means this is the first mark of the cycle. Each mark method
		// sets its own flag only after this check, so the order of calls inside those methods
		// matters.
		if (!(this.platformReady | this.sessionReady | this.entitlementsReady | this.dataReady)) {
			idleTask = timer.schedule(idleListener, 30000000000L);
			if (!platformListenerAdded) {
				mkv.getPlatform().addPlatformListener(new PlatformEventListener());
				platformListenerAdded = true;
			}
		}
	}
	
	private void fireIdleIfReady() {
		synchronized (this) {
			if (idleFired) return;
			else if (!platformReady | !sessionReady | !entitlementsReady | !dataReady) return;
			// This line is reached only when all four flags are set and nothing has fired yet. The
			// armed timeout is cancelled so it cannot fire a second event.
			idleFired = true;
			timer.cancel(idleTask);
			idleTask	 = null;
		}
		mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.REGISTER_IDLE);
	}
	
	void markPlatformReady() {
		synchronized (this) {
			startIdleWait();
			platformReady |= true;
		}
		fireIdleIfReady();
	}
	
	void markSessionReady() {
		synchronized (this) {
			startIdleWait();
			sessionReady |= true;
		}
		fireIdleIfReady();
	}
	
	void markEntitlementsReady() {
		synchronized (this) {
			startIdleWait();
			entitlementsReady |= true;
		}
		fireIdleIfReady();
	}
	
	void markDataReady() {
		synchronized (this) {
			startIdleWait();
			dataReady |= true;
		}
		fireIdleIfReady();
	}
}
