package com.selvolix.utils;

import com.selvolix.mkv.events.MkvTimeoutListener;

/**
 * Describes a pending timeout: the listener plus an absolute expiry on the System.nanoTime scale.
 * It is ordered by expiry and then by id, so requests that share an expiry still sort
 * consistently.
 */
public class MkvTimerRequest implements Comparable {
    private MkvTimeoutListener lner;
    private long expiration;
    private long id;

    MkvTimerRequest(MkvTimeoutListener lner, long timeout, long id) {
        this.lner = lner;
        // timeout must be in nanoseconds. The now values passed to isExpired and remainingTime
        // must also come from System.nanoTime.
        this.expiration = System.nanoTime() + timeout;
        this.id = id;
    }

    MkvTimeoutListener getListener() {
        return lner;
    }

    boolean isExpired(long now) {
        // The comparison is strict, so at exactly the expiry instant a request is not yet expired
        // and remainingTime returns 0.
        return now > expiration;
    }

    long remainingTime(long now) {
        return expiration - now;
    }

    public int compareTo(Object other) {
        MkvTimerRequest req = (MkvTimerRequest)other;
        long diff = this.expiration - req.expiration;
        if (diff == 0)
            diff = this.id - req.id;
        // The long difference is mapped to its sign rather than cast to int, so large gaps cannot
        // overflow into the wrong sign.
        if (diff > 0)
            return 1;
        else if (diff < 0)
            return -1;
        else
            return 0;
    }
}
