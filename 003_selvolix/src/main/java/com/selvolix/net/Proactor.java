/*
 * Runs a selector loop on one or more threads and hands each ready key to its attachment, run as a
 * Runnable such as ConnectionHandler or ServerAcceptor. Channels join through register, start
 * launches the threads, and run calls select until shutdown clears running. Exceptions from a pass
 * go to listener.onError with the proactor as attachment. With several threads, the selected-key
 * set is copied and cleared under the proactor lock.
 */
package com.selvolix.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

public class Proactor implements Runnable{
    public final ProactorListener listener;
    private final Selector selector;
    private boolean running=true;
    private boolean multiThreaded;
    private Thread [] threads = new Thread[0];
    /**
     * Per-thread reusable toArray target for selected keys, starting with room for 20.
     */
    private static ThreadLocal keyCache = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return new Object[20];
    }};

    public static Object [] getKeyCache(){
        return (Object []) keyCache.get();
    }

    public static void setKeyCache(Object [] newkeys){
        keyCache.set(newkeys);
    }

    public Proactor(ProactorListener listener) throws IOException{
        selector = Selector.open();
        this.listener = listener;
    }
    
    /**
     * Stops the loop, waits up to 2 s for each other thread, then cancels every key and closes its
     * channel, and finally closes the selector.
     */
    public void shutdown(){
        synchronized(this){
            running = false;
        }
        selector.wakeup();
        for (int i=0;i<threads.length;i++){
            try{
                if (threads[i]!=Thread.currentThread()) threads[i].join(2000);
            }catch (Exception e){
                
            }
        }        
        Iterator it = selector.keys().iterator();
        while (it.hasNext()){
            SelectionKey sk = (SelectionKey) it.next();
            sk.cancel();
            try{
                sk.channel().close();
            }catch (IOException e1){

            }
        }
        try{
            selector.close();
        }catch (IOException e1){

        }              
    }

    /**
     * Waking the selector first lets a thread blocked in select return so the registration can go
     * ahead; the method lock orders concurrent registrations.
     */
    public final synchronized SelectionKey register(AbstractSelectableChannel channel, int ops,Object att) throws ClosedChannelException{
        selector.wakeup();
        return channel.register(selector,ops,att);
    }

    public Selector getSelector(){
        return selector;
    }

    public void select() throws IOException{
        int num = selector.select();
        // When nothing is ready, for example after a wakeup, the thread waits up to 10 ms on the
        // proactor monitor, releasing that lock meanwhile, before the loop selects again.
        if (num==0) {
            synchronized(this){
                try{
                    wait(10);
                }catch (InterruptedException e1){
                    Thread.currentThread().interrupt();

                }
            }
            return;
        }
        Set keysSet;
        Object keys[] = getKeyCache();
        int size;
        if (multiThreaded){
            synchronized(this){
                keysSet = selector.selectedKeys();
                // toArray fills the cached array when it has room and otherwise returns a bigger
                // one, which setKeyCache keeps; slots past size may hold stale keys, so only the
                // first size are dispatched.
                keys = keysSet.toArray(keys);
                size = keysSet.size();
                keysSet.clear();
            }
        }else{
            keysSet = selector.selectedKeys();
            keys = keysSet.toArray(keys);
            size = keysSet.size();
            keysSet.clear();
        }
        setKeyCache(keys);
        for (int i=0;i<size;i++){
            dispatch((SelectionKey)keys[i]);
        }
    }

    @Override
    public void run(){
        while (!Thread.interrupted()){
            synchronized(this){
                if (!running) break;
            }
            try{

                select();
            }catch (Exception e){
                listener.onError(this,e);
            }
        }
    }
    
    public void start(ThreadFactory tf, boolean scale){
        int i=1;
        if (scale) i = Runtime.getRuntime().availableProcessors();
        if (i>1) multiThreaded = true;
        threads = new Thread[i];
        for (i--;i>=0;i--){
            Thread t =tf.newThread(this);
            t.setName("MkvProactor");
            threads[i] = t;
            t.start();
        }        
    }
    
    private final void dispatch(SelectionKey k){
        Runnable r = (Runnable) k.attachment();
        if (r!=null) r.run();
    }
}
