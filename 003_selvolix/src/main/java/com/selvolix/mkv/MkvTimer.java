package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 *  A periodic timer.<p>
 *  The timer spawns a thread, the MkvTimer thread.<br>
 *  Periodically, the timer calls, in the timer thread, the abstract method call 
 *  specified by the user.<br>
 *  To activate the timer it is necessary to call its start method.</br>
 *    
 *  The thread executing the timer call can be terminated by calling the timer 
 *  close method, or by returning false from call. 
 *  
 *
 *  User defined example:
 *
 *   class M extends MkvTimer 
 *   {
 *     public M( String name, int period, Object userData)
 *     {
 *        super( name, period, userData);
 *     }
 *
 *     public boolean call( long time, Object userData)
 *     {
 *         ((NP)userData).print(time);
 *         return true; 
 *     } 
 *   }
 *
 *
 *   public class Test { 
 *   
 *   private static String TIMER_NAME = "Test.Timer";
 *   private static int TIMER_PERIOD = 1000;  // One sec.
 *     
 *       public static void main(String args[]) {
 *            
 *          MkvTimer timer = null;         
 *          Mkv mkv = Mkv.start( args);
 *
 *          timer = new M( TIMER_NAME,TIMER_PERIOD,new NP());          
 *          timer.start();       
 *       }
 *       
 *       
 *     private static class NP {
 *       private NP() {}        
 *       private void print (long i) {
 *        System.out.println("NP:"+i);
 *       }
 *     }    
 *     
 *     private static class M extends MkvTimer {      
 *       public M(String name, int period, Object userData) {
 *          super(name,period,userData);
 *       }      
 *       public boolean call(long time, Object userData) {               
 *           ((NP)userData).print(time);
 *         return true;
 *       }           
 *     }    
 *     
 *   }
 * 
 */
@Keep
@KeepPublicClassMemberNames
public abstract class MkvTimer extends Thread {
	private final Mkv mkv;
	private final int period;
	private final Object userData;	
	/**
	 * Guarded by lock. It is set from each call result and cleared by close.
	 */
	private boolean running = true;   
	private final Object lock = new Object();
	
	/**	 
	 *  Constructor.
	 *  
	 *  @param mkv the {@link Mkv} reference
	 *  @param name the timer thread name
	 *  @param period the calling period 
	 *  @param userData a user defined object{@link Object} 
	 */
	public MkvTimer( Mkv mkv, String name, int period, Object userData) {		
		super( mkv.getProperties().getThreadGroup(), name);		
		this.mkv = mkv;
		this.period = period;
		this.userData = userData;		
	}
	
	/**	 
	 *  Constructor.
	 *  {@link Mkv} has to be started before calling this.
	 *  
	 *  @param name the timer thread name
	 *  @param period the calling period 
	 *  @param userData a user defined object{@link Object} 
	 */
	public MkvTimer( String name, int period, Object userData) {
	 	this( Mkv.getStartedInstance(), name, period, userData);
	}
  
	/**
	 * This method is pure virtual. It must be specified by the user.
	 * @param currtime the system time 
	 * @param userData the user defined object sthat has been passed to the
	 * constructor
	 * @return false to stop the timer, true to keep it running. 
	 */
    public abstract boolean call( long currtime, Object userData);
     
	/**
     * Runs the call loop in the timer thread until the timer is closed
     * or call returns false.
     */
    @Override
    public void run()  {    	
    	// Fails before the first call if the Mkv instance has already stopped.
    	mkv.checkNotStopped();
    	while( true) {
    		try {
    			boolean res = call( System.currentTimeMillis(), userData);
    			synchronized( lock) {
    				running = running && res;
    				if( ! running) {
    					break;
    				}
    				// period is in milliseconds and is counted from the end of each call. With
    				// 1000 and a call taking 200 ms, calls start about 1.2 s apart. A period of 0
    				// waits until close or wakeUp.
    				lock.wait( period);
    				// Checked again because close notifies this wait, so the loop ends without
    				// another call.
    				if( ! running) {
    					break;
    				}  
    			} 
    		} catch( Exception e) {
    			if(mkv.isLogEnabled(100)){
    				mkv.log.add(100,"PSH::ERROR Timer '"+ getName() + "' interrupted",e);
    			}
    		}
    	}
    }
    

    /**
	 *  Closes a timer.<br>
	 *  The timer must have been previously created. 	 
	 *	Returns <b>true</b> if the timer was running and <b>false</b>otherwise. 
	 */
	public boolean close() {		
		synchronized( lock) {
			if( running) {
				running = false;
				// Wakes the waiting timer thread so it exits without sleeping the rest of the
				// period.
				lock.notify();
				return true;
			}
			else {
				return false;
			}
		}		
	}
	
	/**
	 * Interrupts the timer delay before it reaches the timeout;
	 * the call method is subsequently called.
	 */
	void wakeUp(){
		// Ends the current wait early. running stays true, so call runs again at once.
		synchronized( lock) {
			lock.notify();
		} 
	}
}
