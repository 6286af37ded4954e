/*
 * Runs a selector event loop on one or more threads. Channels are registered with a Runnable
 * attachment, and each ready key is dispatched by calling that attachment's run on the selecting
 * thread. Acceptors and connectors receive their readiness events this way and report through the
 * shared handler. destroy stops the loop and waits briefly for the threads. It then cancels every
 * key and closes each key's channel and the selector.
 */
package com.selvolix.proactor;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

public class SocketChannelProactor implements Runnable {

  public final SocketChannelHandler handler;
  private final Selector selector;
  private boolean run = true;
  /**
   * Set by launch when more than one thread shares the selector; handle_events then copies and
   * clears the selected-key set under the lock.
   */
  private boolean scale;
  private Thread []threads = new Thread[0];
  
  /**
   * Per-thread scratch array for selected keys, reused across selects; toArray returns a larger
   * array when more keys are ready, and setKeys keeps it.
   */
  private static ThreadLocal keys = new ThreadLocal() {
    protected synchronized Object initialValue() {
      return new Object[20];
    }
  };

  public static Object[] getKeys() {
    return (Object[])keys.get();
  }

  public static void setKeys(Object[] newkeys) {
    keys.set(newkeys);
  }

  public SocketChannelProactor(SocketChannelHandler h) throws IOException {
    this.selector = Selector.open();
    this.handler = h;
  }

  public void destroy() {
    synchronized (this) {
      run = false;
    }
    this.selector.wakeup();
    for(int i=0;i<threads.length;i++) {
      try {
        if(threads[i]!=Thread.currentThread())
          threads[i].join(2000L);
      }catch(Exception e){}
    }
    Set set = this.selector.keys();
    for (Iterator iter = set.iterator(); iter.hasNext();) {
    	SelectionKey sk = (SelectionKey) iter.next();
        sk.cancel();
        try {
        	sk.channel().close();
        } catch (IOException e) {}
	}
    try {
      this.selector.close();
    } catch (IOException e) {}
  }

  public final synchronized SelectionKey register(AbstractSelectableChannel c, int ops, Object att) 
  	throws ClosedChannelException {
  	// Wakes the selector before registering, since register blocks while another thread is inside
  	// select on the same selector.
  	this.selector.wakeup();
    return c.register(this.selector, ops, att);
  }

  public Selector getSelector() {
    return this.selector;
  }
  
  public void handle_events() throws IOException {
    int num = selector.select();
    // A select that returns no keys, as after the wakeup from register, is followed by a 10 ms
    // pause before the next select.
    if (num == 0) {
      synchronized (this) {
        try {
          this.wait(10L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      return;
    }
    Object keys[] = getKeys();
    int size;
    if (scale) {
      synchronized(this) {
        final Set selected = this.selector.selectedKeys();
        keys = selected.toArray(keys);
        size = selected.size();
        selected.clear();
      }
    } else {
      final Set selected = this.selector.selectedKeys();
      keys = selected.toArray(keys);
      size = selected.size();
      selected.clear();
    }
    setKeys(keys);
    for(int i=0; i<size; i++)
      dispatch((SelectionKey)keys[i]);
  }

  public void run() {
    while(!Thread.interrupted()) {
      synchronized(this) {
        if(!run)
          return;
      }
      try {
        handle_events();
      } catch(Exception e) {
          this.handler.handle_error(this, e);
      } 
    }
  }

  public void launch(ThreadFactory tf, boolean scale) {
    // Example: with scale true on an 8-core machine, eight threads run this loop; otherwise one
    // thread runs it.
    int i = scale? Runtime.getRuntime().availableProcessors() : 1;
    if(i > 1)
      this.scale = true;
    this.threads = new Thread[i];
    i--;
    for(;i>=0;--i) {
      Thread t = tf.newThread(this);
      t.setName("MkvProactor");
      this.threads[i] = t;
      t.start();
    }
  }

  private final void dispatch(SelectionKey k) {
    Runnable r = (Runnable)k.attachment();
    if(r != null)
      r.run();
  }
}
