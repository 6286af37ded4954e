/*
 * Keeps a separate free list of AsciiBuffers for each thread, so get and release never share a
 * list between threads. A thread's first use fills its list with 16 buffers built with argument
 * 64. get pops the most recently released buffer and clears it, or creates a new one when the list
 * is empty. release appends to the caller's list without a bound.
 */
package com.selvolix.pool;

import com.selvolix.utils.AsciiBuffer;

import java.util.ArrayList;

public class AsciiBufferPool {
   private final int size = 16;
   private ThreadLocal pool;

   public AsciiBufferPool() {
      this.pool = new ThreadLocal() {
         @Override
         protected synchronized Object initialValue() {
            ArrayList res = new ArrayList(32);

            for(int i = 15; i >= 0; --i) {
               res.add(new AsciiBuffer(64));
            }

            return res;
         }
      };
   }

   private ArrayList getList() {
      return (ArrayList)this.pool.get();
   }

   public final AsciiBuffer get() {
      ArrayList p = this.getList();
      if(p.isEmpty()) {
         return new AsciiBuffer();
      } else {
         AsciiBuffer res = (AsciiBuffer)p.remove(p.size() - 1);
         res.clear();
         return res;
      }
   }

   public final void release(AsciiBuffer buffer) {
      if(buffer == null) {
         throw new NullPointerException();
      } else {
         this.getList().add(buffer);
      }
   }
}
