package com.selvolix.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ThreadLocalGroup is a ThreadLocal that allows to access all values
 * and optionally to remove dead threads values.
 */
public class ThreadLocalGroup {
    HashMap threads = new HashMap();
    ThreadLocal local = new ThreadLocal() {
            protected Object initialValue() {
                return initialValue_int();
            }
        };
    
    private Object initialValue_int() {
        Object o = initialValue();
        Thread current = Thread.currentThread();
        
        synchronized(this) {
            threads.put(current, o);
        }
        return o;
    }
    /**
     * @return The instance that will be associated with the Thread that calls the get
     */    
    protected Object initialValue() {
        return null;
    }
    /**
     * @return The object associated with the Thread that calls the get
     */    
    public Object get() {
        return local.get();
    }
    /**
     * @param obj The object associated with the Thread that calls the set
     */     
    public void set(Object obj) {
        local.set(obj);
        synchronized(this) {
            threads.put(Thread.currentThread(), obj);
        }
    }
    /**
     * Clear all values and references to them 
     */    
    public synchronized void clear() {
        threads.clear();
    }
    /**
     * Remove dead threads values from the internal table 
     */    
    public synchronized void removeDeadThreads() {
        Iterator it = threads.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            Thread t = (Thread)e.getKey();
            
            if (!t.isAlive())
                it.remove(); //thread no longer alive, remove from the map
        }
    }
    /**
     * Adds the values from dead threads to the given List
     */    
    public synchronized void getDeadValues(List values) {
        Iterator it = threads.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            Thread t = (Thread)e.getKey();
            
            if (!t.isAlive())
                values.add(e.getValue());
        }
    }
    /**
     * Adds the values from alive threads to the given List
     */     
    public synchronized void getLiveValues(List values) {
        Iterator it = threads.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            Thread t = (Thread)e.getKey();
            
            if (t.isAlive())
                values.add(e.getValue());
        }
    }    
}
