package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a Query object and its associated data.
 */
@Keep
@KeepPublicClassMembers
public class MkvBulkEntitlementQuery {
	
	// A reference back to the user-level that can change
	// the query state.
	//
	IMkvBulkEntitlementRequest request;
	
	// The basic query.
	//
	IMkvBulkEntitlementResourceStreamFactory resourceStreamFactory;
	String resourceFilter;
	IMkvBulkEntitlementRequestListener listener;
	IMkvBulkEntitlementResourceStream stream;
	long startTime;
	MkvFunctionCallEvent event;
	long id;
	
	// Statistics
	//
	long startNanos;
	int eventCount;
	long totalElapsed;
	long endNanos;
	
	// Concurrency guards 
	AtomicInteger pendingCount;
	/**
	 * started, paused, cancelled and ended are read and set only inside synchronized(this); closed
	 * is volatile instead because close and isClosed take no lock.
	 */
	boolean started;
	boolean paused;
	boolean cancelled;
	volatile boolean closed;
	boolean ended;
	
	/**
	 * Shared by every query, so ids are unique within the process and the first query gets 0.
	 */
	static AtomicLong idCounter = new AtomicLong(0);
	
	/**
	 * Constructs a new query object to declare all the details about
	 * a single user query.
	 * @param request The request object
	 * @param resourceStreamFactory The object provided by the user level to stream resources from some source into ESLib
	 * @param resourceFilter The String passed through to the {@link IMkvBulkEntitlementResourceStreamFactory}
	 * @param listener The listener notified of the query's progress
	 */
	MkvBulkEntitlementQuery(IMkvBulkEntitlementRequest request, 
			IMkvBulkEntitlementResourceStreamFactory resourceStreamFactory,
			String resourceFilter, IMkvBulkEntitlementRequestListener listener) {
		initialize(request, resourceStreamFactory, resourceFilter, listener, null);
	}
	
	/**
	 * Constructs a new query object to declare all the details about
	 * a single user query.
	 * @param request The request object
	 * @param resourceStreamFactory The object provided by the user level to stream resources from some source into ESLib
	 * @param resourceFilter The String passed through to the {@link IMkvBulkEntitlementResourceStreamFactory}
	 * @param listener The listener notified of the query's progress
	 * @param e The {@link MkvFunctionCallEvent} that triggered the query, or <code>null</code>
	 */
	MkvBulkEntitlementQuery(IMkvBulkEntitlementRequest request, 
			IMkvBulkEntitlementResourceStreamFactory resourceStreamFactory,
			String resourceFilter,
			IMkvBulkEntitlementRequestListener listener,
			MkvFunctionCallEvent e) {
		initialize(request, resourceStreamFactory, resourceFilter, listener, e);
	}

	/**
	 * Both constructors come through here, so every flag and statistic starts cleared and each
	 * query takes a fresh id.
	 */
	void initialize(IMkvBulkEntitlementRequest request, 
			IMkvBulkEntitlementResourceStreamFactory resourceStreamFactory,
			String resourceFilter, 
			IMkvBulkEntitlementRequestListener listener, 
			MkvFunctionCallEvent e) 
	{
		this.request = request;
		this.resourceStreamFactory = resourceStreamFactory;
		this.resourceFilter = resourceFilter;
		this.listener = listener;
		this.stream = null;
		this.startTime = System.currentTimeMillis();
		this.event = e;
		this.pendingCount = new AtomicInteger(0);	
		this.started = false;
		this.paused = false;
		this.cancelled = false;
		this.closed = false;
		this.ended = false;
		this.id = idCounter.getAndIncrement();
		
		startNanos = 0;
		eventCount = 0;
		totalElapsed = 0;
		endNanos = 0;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
    void setStream(IMkvBulkEntitlementResourceStream stream) {
    	this.stream = stream;
    }
        
    /**
     * Marks the query as closed.
     */
    void close() {
    	this.closed = true;
    }
    
    boolean isClosed() {
    	return this.closed;
    }
    
    /**
     * Locked so that eventCount and totalElapsed change together when several threads report
     * timings.
     */
    synchronized void addElapsed(long elapsed) {
    	eventCount++;
    	totalElapsed += elapsed;
    }
    
    /**
     * The flag is tested and set under the lock but the listener runs outside it, so
     * onQueryStarted fires at most once and user code never runs holding this monitor.
     */
    void fireQueryStarted(BulkEntitlementManager engine) {
    	boolean go = false;
    	synchronized(this) {
    		if (!started) {
    			go = true;
    			started = true;
    			
    			// Keep the start time for later stats processing
    			startNanos = System.nanoTime();
    		}
    	}
    	if (go) {
    		try {
    			listener.onQueryStarted(request);
    		}
    		catch (Throwable t) {
    			engine.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryStarted:", t);
    		}
    	}
    }
    
    void fireQueryEnded(BulkEntitlementManager engine) {
    	boolean go = false;
    	synchronized(this) {
    		// Does nothing until close() has been called; after that it runs once, however many
    		// threads call it.
    		if (isClosed() && !ended) {
    			go = true;
    			ended = true;
    			
    			// Keep the end nanos time for a stats entry.
    			endNanos = System.nanoTime();
    		}
    	}
    	if (go) {
    		engine.logger.log(100, "ESLib: BulkQuery Ended. " + this.toString());
    		
    		// Nanoseconds
    		long elapsedTime = endNanos - startNanos;
    		// Guards the division when no events were timed; e.g. totalElapsed 3000 over
    		// eventCount 4 gives 750.0.
    		double averagePerEvent = eventCount > 0 ? ((double) totalElapsed) / eventCount : 0;
    		
    		// Engine statistics and the optional stats table are updated before the listener hears
    		// onQueryEnded; a failed stats send is logged and does not stop the callback.
    		engine.completeQuery(eventCount, elapsedTime, totalElapsed);
    		
    		if (engine.statsTable != null) {
    			try {
    				MkvSupply sup = MkvSupplyFactory.create(new Object [] { 
    						engine.mkv.getProperties().getComponentName(),
    						Integer.valueOf((int) id),
    						Double.valueOf(startNanos / 1000.0),
    						Double.valueOf(elapsedTime / 1000.0),
    						Integer.valueOf(eventCount),
    						Double.valueOf(averagePerEvent)});
    				engine.statsTable.send(sup);
    			}
    			catch (Exception e) {
    				engine.logger.logWithThrowable(100, "ESLib: Exception in Custom Stats sending:", e);
    			}
    		}
    		
    		try {
    			listener.onQueryEnded(request);
    		}
    		catch (Throwable t) {
    			engine.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryEnded:", t);
    		}
    	}
    }
    
    void pauseStream(BulkEntitlementManager engine) {
    	boolean go = false;
    	synchronized(this) {
    		// paused is set before the stream is asked to pause and is not rolled back if it
    		// throws, so a stream without pause support is not asked again until a resume.
    		if (!paused) {
    			go = true;
    			paused = true;
    		}
    	}
    	if (go) {
    		try {
    			stream.pause();
    		}
    		catch (UnsupportedOperationException uoe) {
    			engine.logger.log(100, "ESLib: User-level stream does not implement pause/resume interface");
    		}
    		catch (Throwable t) {
    			engine.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementResourceStream::pause:", t);
    		}
    	}
    }
    
    void resumeStream(BulkEntitlementManager engine) {
    	boolean go = false;
    	synchronized(this) {
    		// Only a paused query is resumed; extra resume calls are ignored.
    		if (paused) {
    			go = true;
    			paused = false;
    		}
    	}
    	if (go) {
    		try {
    			stream.resume();
    		}
    		catch (UnsupportedOperationException uoe) {
    			engine.logger.log(100, "ESLib: User-level stream does not implement pause/resume interface");
    		}
    		catch (Throwable t) {
    			engine.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementResourceStream::resume:", t);
    		}
    	}
    }
    
    void cancelStream(BulkEntitlementManager engine) {
    	boolean go = false;
    	synchronized(this) {
    		// Cancellation reaches the stream at most once; nothing here clears cancelled.
    		if (!cancelled) {
    			go = true;
    			cancelled = true;
    		}
    	}
    	if (go) {
    		try {
    			stream.cancel();
    		}
    		catch (Throwable t) {
    			engine.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementResourceStream::cancel:", t);
    		}
    	}
    }
    
    @Override
    public String toString() {
    	return new	StringBuilder()
    		.append("Query id {").append(id).append("} ")
    		.append("Namespace {").append(request.getEntitlementNamespace()).append("} ")
    		.append("User {").append(request.getUser()).append("} ")
    		.append("Features {").append(Arrays.toString(request.getFeatures().toArray())).append("} ")
    		.append("ResourceFilter {").append(resourceFilter).append("}")
    		.toString();
    }
}
