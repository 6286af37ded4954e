/*
 * Holds the options for a queue subscription: a timeout that is off by default, two flags that
 * close the subscription when its record is unpublished or reports CLOSE (both on by default), and
 * a publisher name that limits which record origin is accepted.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Configuration options for message queue subscription.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribeConf {

    private int timeout = 0;
    private boolean expireOnUnpublish = true;
    private boolean expireOnClose = true;
    /**
     * When empty, the subscription accepts a record from any origin.
     */
    private String publisher = "";

    public MkvMQSubscribeConf() {
    }

    /**
     * Used by the subscription to keep its own copy and to return copies from getConf.
     */
    MkvMQSubscribeConf(MkvMQSubscribeConf conf) {
        this.timeout = conf.timeout;
        this.expireOnUnpublish = conf.expireOnUnpublish;
        this.expireOnClose = conf.expireOnClose;
        this.publisher = conf.publisher;
    }

    public final boolean isExpireOnClose() {
        return expireOnClose;
    }

    public final void setExpireOnClose(boolean expireOnClose) {
        this.expireOnClose = expireOnClose;
    }

    public final boolean isExpireOnUnpublish() {
        return expireOnUnpublish;
    }

    public final void setExpireOnUnpublish(boolean expireOnUnpublish) {
        this.expireOnUnpublish = expireOnUnpublish;
    }

    public final String getPublisher() {
        return publisher;
    }

    public final void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public final int getTimeout() {
        return timeout;
    }

    /**
     * Sets a timeout, in seconds, after which the subscription is closed.
     * A value of zero or less disables the timeout.
     */
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
