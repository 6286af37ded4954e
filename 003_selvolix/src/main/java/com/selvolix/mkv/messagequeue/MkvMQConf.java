package com.selvolix.mkv.messagequeue;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Defines the queue configuration. 
 * Timeout is used to define (if greater than 0 seconds) the maximum number
 * of seconds after which the queue is unpublished.
 * If subscriber is not empty the queue will refuse subscription from any subscriber
 * other than the one indicated in this field.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQConf {

	/**
	 * Subscription timeout.
	 */
	private int timeout=0;

	/**
	 * The subscriber name.
	 */
	private String subscriber="";
	
	/**
	 * The max queue size.
	 */
	private int maxSize=0;    

	/**
	 * Flow size.
	 */
	private int flowSize = 256;    

    
    /**
	 * If true unsubscribing forces queue close.
	 */
	private boolean expireOnUnsubscribe = true;    
	
	/**
	 * If true, the first subscriber call cancels the queue timeout.
	 */
	private boolean disableTimeoutOnSubscribe = false;

	/**
	 * If true, put sends an extended id carrying a changed-field mask, and callers below the
	 * required API version close the queue.
	 */
	private boolean enforcePartialSupplySupportOnSubscriber = false;

	public boolean isExpireOnUnsubscribe() {
		return expireOnUnsubscribe;
	}
	
	/**
	 * Defines if queue is closed when subscriber unsubscribes.
	 * Default is true (i.e. queue is closed when subscriber unsubscribes)
	 * @param expireOnUnsubscribe if true unsubscribing forces queue close.
	 */
	public void setExpireOnUnsubscribe(boolean expireOnUnsubscribe) {
		this.expireOnUnsubscribe = expireOnUnsubscribe;
	}
	
    /**
     * If true a circuit breaker will check the APIVersion of the subscriber: if an old MkvJava version is attached,
     * then the queue will be closed.
     * Queue is closed because old MkvJava versions will not be able to handle partial updates.
     * @param enforcePartialSupplySupportOnSubscriber if true circuit breaker will close the queue. 
     */
    public void setEnforcePartialSupplySupportOnSubscriber(boolean enforcePartialSupplySupportOnSubscriber) {
		this.enforcePartialSupplySupportOnSubscriber = enforcePartialSupplySupportOnSubscriber;
	}
    
    public boolean getEnforcePartialSupplySupportOnSubscriber() {
    	return this.enforcePartialSupplySupportOnSubscriber;
    }

	/**
	 * Creates a new MkvMQConf with default values.
	 */
	public MkvMQConf() {
    }
    
	/**
	 * Copy constructor.
	 */
	MkvMQConf(MkvMQConf conf) {
		// Copies every field; add new settings here too, or copies taken by the queue and by
		// getConf will drop them.
		timeout = conf.timeout;
        subscriber=conf.subscriber;
        maxSize=conf.maxSize;
        flowSize=conf.flowSize;
        expireOnUnsubscribe=conf.expireOnUnsubscribe;
        disableTimeoutOnSubscribe=conf.disableTimeoutOnSubscribe;
        enforcePartialSupplySupportOnSubscriber = conf.enforcePartialSupplySupportOnSubscriber;
    }
    
	/**
	 * @return the maximum number of updates that can be loaded into 
	 * the queue.
	 */
	public final int getMaxSize() {
		// 0 or less means unlimited; only updates count, not ack reply listeners.
		return maxSize;
	}

    /**
	 * Defines the maximum number of updates that can be loaded into 
	 * the queue.
	 * 
	 * @param maxsize The max number of messages that can be put into 
	 * the queue. 0 means unlimited.
	 */
	public final void setMaxSize(int maxsize) {
		this.maxSize = maxsize;
	}

    
    /**
	 * @return the name of the unique component which is allowed to 
	 * subscribe this set of records.
	 */
	public final String getSubscriber() {
		return subscriber;
	}

	/**
	 * Defines the name of the unique component which is allowed to 
	 * subscribe this set of records. If empty any component can subscribe.
	 * 
	 * @param subscriber The unique component that is allowed to subscribe.
	 * @throws NullPointerException if subscriber is null.
	 */
	public final void setSubscriber(String subscriber) {
		if( subscriber == null )
            throw new NullPointerException();
		this.subscriber = subscriber;
	}

	/**
	 * @return the number of seconds after which the queue is
	 * automatically canceled.
	 */
	public final int getTimeout() {
		// The queue scales this value by 10^9 when scheduling.
		return timeout;
	}

	/**
	 * Sets the queue timeout in seconds. Use 0 to have no timeout.
	 * 
	 * @param timeout the queue timeout.
	 */
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the flow window size.
	 */
    public final int getFlowSize() {
        // Read once by the queue to size its flow window array; default 256.
        return flowSize;
    }

    /**
     * Set the flow size. Values lower than 1 are ignored.
     * 
     * @param flowSize the flow window size.
     */
    public final void setFlowSize(int flowSize) {
        if (flowSize >= 1) {
            this.flowSize = flowSize;
        }
    }

    public boolean getDisableTimeoutOnSubscribe() {
        return disableTimeoutOnSubscribe ;
    }

    /**
     * If true the MessageQueue timeout will be disabled as soon as a call
     * is received by the queue. 
     * Default value is false.
     * @param disableTimeoutOnSubscribe if true the MessageQueue timeout will be disabled as soon as a call is received by the queue.
     */
    public void setDisableTimeoutOnSubscribe(boolean disableTimeoutOnSubscribe) {
        this.disableTimeoutOnSubscribe = disableTimeoutOnSubscribe;
    }
}
