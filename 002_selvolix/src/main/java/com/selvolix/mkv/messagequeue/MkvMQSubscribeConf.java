package com.selvolix.mkv.messagequeue;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Contains the Configuration for a Message Queue Subscription.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribeConf {

    /**
     * Creates a new Configuration Object.
     * 
     */
    public MkvMQSubscribeConf() {
        super();
    }

    /**
     * Copy Constructor
     */
    MkvMQSubscribeConf(MkvMQSubscribeConf conf) {
        // All four settings are copied, so later changes to the caller's object do not reach an
        // active subscription.
        this.timeout = conf.timeout;
        this.expireOnUnpublish = conf.expireOnUnpublish;
        this.expireOnClose = conf.expireOnClose;
        this.publisher = conf.publisher;
    }

    /**
     * Returns a flag expiring the Subscription when the Queue goes to CLOSE.
     * 
     * The default is <code>true</code>.
     * 
     * @return a flag expiring the Subscription when the Queue goes to CLOSE.
     */
    public final boolean isExpireOnClose() {
        return expireOnClose;
    }

    /**
     * Sets a flag for expiring the Subscription when the Queue goes to CLOSE.
     * 
     * 
     * @param expireOnClose <code>true</code> if the Subscription must expire when the Queue goes to CLOSE
     */
    public final void setExpireOnClose(boolean expireOnClose) {
        this.expireOnClose = expireOnClose;
    }

    /**
     * Returns a flag expiring the Subscription when the Queue is unpublished.
     * 
     * The default is <code>true</code>.
     * 
     * @return a flag expiring the Subscription when the Queue is unpublished
     */
    public final boolean isExpireOnUnpublish() {
        return expireOnUnpublish;
    }

    /**
     * Sets a flag for expiring the Subscription when the Queue is unpublished.
     * 
     * @param expireOnUnpublish <code>true</code> if the Subscription must expire when if the Queue is unpublished
     */
    public final void setExpireOnUnpublish(boolean expireOnUnpublish) {
        this.expireOnUnpublish = expireOnUnpublish;
    }

    /**
     * Returns the Publisher name from which the Message Queue must be accepted.
     * 
     * An empty string will disable the filtering by the Publisher source. The defult is an empty string.
     * 
     * @return the Publisher name from which the Message Queue must be accepted
     */
    public final String getPublisher() {
        return publisher;
    }

    /**
     * Sets the Publisher name from which the Message Queue must be accepted.
     * 
     * An empty string will disable the filtering by the Publisher source. The default is an empty string.
     * 
     * @param publisher the Publisher name from which the Message Queue must be accepted
     */
    public final void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * Returns the subscription timeout.
     * 
     * A time less or equal than 0 disable the feature. If this value is greater than 0 the subscription is closed
     * when this time expires (expressed in seconds). The default is 0
     * 
     * @return the subscription timeout
     */
    public final int getTimeout() {
        // The value is in seconds. MkvMQSubscribe converts it to nanoseconds as a long. For
        // example, 5 becomes 5,000,000,000.
        return timeout;
    }

    /**
     * Sets the subscription timeout.
     * <p>
     * A time less or equal than 0 disable the feature. If this value is greater than 0 the subscription is closed
     * when this time expires (expressed in seconds). The default is 0
     * 
     * @param timeout the subscription timeout
     */
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * With these defaults there is no timeout, the subscription expires on both unpublish and
     * CLOSE, and no publisher filtering is applied.
     */
    private int timeout = 0;
    private boolean expireOnUnpublish = true;
    private boolean expireOnClose = true;
    /**
     * This is compared with equals against the record origin, and only when it is non-empty.
     */
    private String publisher = "";

}
