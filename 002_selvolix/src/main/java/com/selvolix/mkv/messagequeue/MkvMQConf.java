package com.selvolix.mkv.messagequeue;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * A set of configuration parameters for a MkvMQ object
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQConf {

	/**
	 * Unset timeout and maxSize stay 0; a plain MkvMQConf() keeps these defaults.
	 */
	private int timeout = 0;
	private String subscriber = "";
	private int maxSize = 0;
	private int flowSize = 256;
	private boolean expireOnUnsubscribe = true;
	private boolean disableTimeoutOnSubscribe = false;

	/**
	 * Returns true if and only if the publisher is allowed to expire subscribed
	 * messages when leave
	 * 
	 * @return the expireOnUnsubscribe
	 */
	public boolean isExpireOnUnsubscribe() {
		return expireOnUnsubscribe;
	}

	/**
	 * Allows the publisher to expire subscribed messages when leave
	 * 
	 * @param expireOnUnsubscribe
	 *            the expireOnUnsubscribe to set
	 */
	public void setExpireOnUnsubscribe(boolean expireOnUnsubscribe) {
		this.expireOnUnsubscribe = expireOnUnsubscribe;
	}

	public MkvMQConf() {
	}

	/**
	 * Copies every field, so a field added to this class must also be copied here, or copies keep
	 * its default.
	 */
	MkvMQConf(MkvMQConf conf) {
		this.timeout = conf.timeout;
		this.subscriber = conf.subscriber;
		this.maxSize = conf.maxSize;
		this.flowSize = conf.flowSize;
		this.expireOnUnsubscribe = conf.expireOnUnsubscribe;
		this.disableTimeoutOnSubscribe = conf.disableTimeoutOnSubscribe;
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public final void setMaxSize(int maxsize) {
		maxSize = maxsize;
	}

	public final String getSubscriber() {
		return subscriber;
	}

	public final void setSubscriber(String subscriber) {
		// Rejecting null keeps subscriber non-null; the empty string is the default.
		if (subscriber == null)
			throw new NullPointerException();
		this.subscriber = subscriber;
	}

	public final int getTimeout() {
		return timeout;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final int getFlowSize() {
		return flowSize;
	}

	public final void setFlowSize(int flowSize) {
		// Values below 1 are ignored without error, so flowSize is always at least 1.
		if (flowSize >= 1)
			this.flowSize = flowSize;
	}

	public boolean getDisableTimeoutOnSubscribe() {
		return disableTimeoutOnSubscribe;
	}

	public void setDisableTimeoutOnSubscribe(boolean disableTimeoutOnSubscribe) {
		this.disableTimeoutOnSubscribe = disableTimeoutOnSubscribe;
	}
}
