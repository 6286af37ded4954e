/*
 * Per-thread pool of MkvUnicodeBuffers, each constructed with argument 64 and the pool's Mkv. A
 * thread's list starts with 16 buffers. get pops the most recently released buffer and resets it,
 * falling back to a new buffer built the same way once the list is empty. release appends to the
 * calling thread's list without a limit.
 */
package com.selvolix.pool;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.MkvUnicodeBuffer;

import java.util.ArrayList;

public class MkvUnicodeBufferPool {
   private final int size = 16;
   private final Mkv mkv;
   private ThreadLocal pool;

   public MkvUnicodeBufferPool(Mkv mkv) {
      this.mkv = mkv;
      this.pool = new ThreadLocal() {
         @Override
         protected synchronized Object initialValue() {
            ArrayList res = new ArrayList(32);

            for(int i = 15; i >= 0; --i) {
               res.add(new MkvUnicodeBuffer(64, MkvUnicodeBufferPool.this.mkv));
            }

            return res;
         }
      };
   }

   private ArrayList getList() {
      return (ArrayList)this.pool.get();
   }

   public final MkvUnicodeBuffer get() {
      ArrayList p = this.getList();
      if(p.isEmpty()) {
         return new MkvUnicodeBuffer(64, this.mkv);
      } else {
         MkvUnicodeBuffer res = (MkvUnicodeBuffer)p.remove(p.size() - 1);
         res.reset();
         return res;
      }
   }

   public final void release(MkvUnicodeBuffer buffer) {
      // Rejecting null here keeps get from popping a null entry and failing on its reset call.
      if(buffer == null) {
         throw new NullPointerException();
      } else {
         this.getList().add(buffer);
      }
   }
}
