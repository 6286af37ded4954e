package com.selvolix.mkv;

/* hold the object request/lock */
final class RequestLock {

    /**
     * Plain mutable pair of request and lock values, with no validation.
     */
    int request;
    int lock;

    RequestLock(int request, int lock) {
        this.request = request;
        this.lock = lock;
    }
}
