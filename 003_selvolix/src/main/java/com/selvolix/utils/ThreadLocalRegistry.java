/*
 * Gives each thread its own value while keeping a shared record of each thread's initial value.
 * The first get in a thread calls createValue, which subclasses override and which returns null
 * here. The result is stored under that thread in valuesByThread while holding this object's lock.
 * The synchronized helpers then drop entries of threads that have ended or copy out the values of
 * dead or live threads.
 */
package com.selvolix.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadLocalRegistry {

    HashMap valuesByThread = new HashMap();

    /**
     * initialValue only runs when a thread calls get before any set, so a thread whose first call
     * is set is never recorded.
     */
    ThreadLocal threadLocal = new ThreadLocal() {
        protected Object initialValue() {
            return ThreadLocalRegistry.this.initForCurrentThread();
        }
    };

    private Object initForCurrentThread() {
        Object o = createValue();
        Thread current = Thread.currentThread();
        synchronized(this) {
            valuesByThread.put(current,o);
        }
        return o;
    }

    protected Object createValue() {
        return null;
    }

    public Object get() {
        return threadLocal.get();
    }

    /**
     * Changes only the calling thread's value; valuesByThread keeps the value recorded at that
     * thread's first get.
     */
    public void set(Object obj) {
        threadLocal.set(obj);
    }

    /**
     * Forgets recorded values but not the thread-local ones, so threads that already called get
     * are not recorded again.
     */
    public synchronized void clear() {
        valuesByThread.clear();
    }

    /**
     * Removing through the iterator lets entries be deleted during the scan without a
     * ConcurrentModificationException.
     */
    public synchronized void removeDeadThreads() {
        for(Iterator it = valuesByThread.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            Thread thread = (Thread)entry.getKey();

            if(!thread.isAlive()) {
                it.remove();
            }
        }
    }

    /**
     * Values are copied into the list but stay in the map until removeDeadThreads runs.
     */
    public synchronized void collectDeadValues(List values) {
        for(Iterator it = valuesByThread.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            Thread thread = (Thread)entry.getKey();
            if(!thread.isAlive()) {
                values.add(entry.getValue());
            }
        }
    }

    public synchronized void collectLiveValues(List values) {
        for(Iterator it = valuesByThread.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            Thread thread = (Thread)entry.getKey();
            if(thread.isAlive()) {
                values.add(entry.getValue());
            }
        }
    }


}
