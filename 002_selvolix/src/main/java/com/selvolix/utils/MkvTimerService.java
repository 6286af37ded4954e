package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.events.MkvTimeoutListener;
import com.selvolix.mkv.qos.MkvQoS;

import java.util.ArrayList;
import java.util.TreeSet;

public class MkvTimerService {
	//mkv object reference
	private final Mkv mkv;
	//request identifier
	private long id=0;
	//timer service thread
	private final Thread timerthread;
	//TreeSet containing timer requests
	private final TreeSet/*<MkvTimerRequest>*/ timers;

	//creator
	public MkvTimerService(Mkv mkv, String threadname) {
		timers = new TreeSet/*<MkvTimerRequest>*/();
		this.mkv=mkv;
		timerthread = mkv.getMkvThread(MkvQoS.ThreadCategory.TIMER, new TimerThread());
		timerthread.setName(threadname);
		timerthread.start();		
	}

	//stop thread
	public void stop() {
		timerthread.interrupt();
	}			
	
	//add a timer request
	public MkvTimerRequest schedule(MkvTimeoutListener lner, long timeout) {
		MkvTimerRequest req;
		synchronized(timers) {
			req = new MkvTimerRequest(lner, timeout, id++);
			timers.add(req);
			if (timers.first() == req)
				timers.notify(); //wake thread with new timer request	
		}
		return req;
	}
	
	//remove a timer request
	public void cancel(MkvTimerRequest q) {
		synchronized(timers) {
			timers.remove(q);
		}		
	}
	
	//remove all timer requests
	public void cancelAll() {
		synchronized(timers) {
			timers.clear();
		}
	}
	/**
	 * Inner class for the timer thread service.
	 *
	 */	
	class TimerThread implements Runnable {
		public void run() {
			ArrayList/*<MkvTimerRequest>*/ expired = new ArrayList/*<MkvTimerRequest>*/();
			for(;;) {
				synchronized(timers) {
					try {				
						if (Thread.interrupted()) //got interrupted, abort.
							return;
						
						if (timers.isEmpty())
							timers.wait(1000);
						else {
							long towait =((MkvTimerRequest)timers.first()).remainingTime(System.nanoTime());
							if (towait > 0)
								timers.wait(towait/1000000, (int)(towait%1000000));
						}								
					} catch(InterruptedException t) { //got interrupted, abort
						return;
					}
										
					long now = System.nanoTime();					
					while (!timers.isEmpty()) {
						MkvTimerRequest front = (MkvTimerRequest)timers.first();
						if (!front.isExpired(now))
							break;
						else {
							expired.add(front);
							timers.remove(front);
						}
					}
				}
				//Callback to client
				for (int i=0; i < expired.size(); ++i) {
					MkvTimerRequest req = (MkvTimerRequest)expired.get(i);
					try {
						req.getListener().onTimeout();
					} catch(Throwable t) { }
				}			
				expired.clear();
			}
		}
	}
}
