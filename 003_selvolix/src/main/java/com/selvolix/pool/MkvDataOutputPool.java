/*
 * Per-thread pool of MkvDataOutput objects, all built with the Mkv given to the constructor. Each
 * thread's list is filled with 16 outputs on first use. get pops the most recently released output
 * and calls reset on it, or builds a new one when the list is empty. release pushes onto the
 * caller's list with no upper bound.
 */
package com.selvolix.pool;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.MkvDataOutput;

import java.util.ArrayList;

public class MkvDataOutputPool {
   private static final int size = 16;
   private final Mkv mkv;
   private ThreadLocal pool;

   public MkvDataOutputPool(Mkv mkv) {
      this.mkv = mkv;
      this.pool = new ThreadLocal() {
         @Override
         protected synchronized Object initialValue() {
            ArrayList res = new ArrayList(32);

            for(int i = 15; i >= 0; --i) {
               res.add(new MkvDataOutput(MkvDataOutputPool.this.mkv));
            }

            return res;
         }
      };
   }

   private ArrayList getList() {
      return (ArrayList)this.pool.get();
   }

   public final MkvDataOutput get() {
      ArrayList p = this.getList();
      if(p.isEmpty()) {
         return new MkvDataOutput(this.mkv);
      } else {
         MkvDataOutput res = (MkvDataOutput)p.remove(p.size() - 1);
         res.reset();
         return res;
      }
   }

   public final void release(MkvDataOutput buffer) {
      // Null is refused at once, since a stored null would later be popped by get and fail when
      // reset is called on it.
      if(buffer == null) {
         throw new NullPointerException();
      } else {
         this.getList().add(buffer);
      }
   }
}
