/*
 * Hands out int ids and reuses released ones only after a delay. A released id goes into
 * released_mask. At least 30 seconds after the first release into an empty set, and once the free
 * set is empty, that batch becomes the free set. When no ids are available and the free set has
 * waited over 60 seconds, it becomes the available set, from which next() hands out ids lowest
 * first. Otherwise next() issues a fresh value from counter, starting at 1; 0 marks an empty set
 * and is never handed out.
 */
package com.selvolix.utils;

public class IDGenerator {
   private int counter = 1;

   private int min_available=0;
   private int num_available=0;
   private int min_released = 0;
   private int num_released =0;
   private int min_free=0;
   private int num_free=0;

   private int[] available_mask = new int[1000];
   private int[] released_mask = new int[1000];
   private int[] free_mask = new int[1000];

   private long last_released = System.currentTimeMillis();
   private long last_free = System.currentTimeMillis();

   private void swap_caches(long now)
   {
      /* Released ids move to the free cache after 30 seconds, and free ids
         become available again one minute later */

      if (num_available <= 0 && num_free > 0 && now - last_free > 60000) {
         int[] tmp = available_mask;
         num_available = num_free;
         min_available = min_free;
         available_mask = free_mask;
         num_free = 0;
         min_free = 0;
         free_mask = tmp;
      }
      
      if (num_free <= 0 && now - last_released > 30000) {
         int[] tmp = free_mask;
         num_free = num_released;
         min_free = min_released;
         free_mask = released_mask;
         last_free = now;
         num_released=0;
         min_released=0;
         released_mask = tmp;
      }
   }

   public int next() {
      swap_caches(System.currentTimeMillis());

      if (min_available==0) {
         return counter++;
      } else {
         int res= min_available;

         // min_available advances to the next set bit above res, or becomes 0 when this was the
         // last one.
         if (--num_available > 0) {
         if ((min_available = Bits.nextset(available_mask, res)) == -1) {
            min_available=0;
         }

         }
         else min_available=0;
         Bits.unsetbit(available_mask, res);
         return res;
      }
   }

   public void release(int id) {
      if (id == 0) return;

      // Masks start at 1000 words, which hold ids up to 31999. A larger id grows all three masks
      // to twice its word index, so id 40000 gives 2500 words; every copy uses available_mask's
      // length because all three masks share it.
      if ((available_mask.length << 5) <= id) {
         int[] new_available = new int[(id >> 5) * 2];
         int[] new_free = new int[(id >> 5) * 2];
         int[] new_released= new int[(id>>5) * 2];

         System.arraycopy(available_mask, 0, new_available, 0, available_mask.length);
         System.arraycopy(free_mask, 0, new_free, 0, available_mask.length);
         System.arraycopy(released_mask, 0, new_released, 0, available_mask.length);

         available_mask = new_available;
         free_mask = new_free;
         released_mask= new_released;
      }

      long now = System.currentTimeMillis();

      swap_caches(now);

      // The 30-second delay counts from the first release into an empty released set, not from the
      // latest release.
      if (min_released==0) 
       last_released=now;

      Bits.setbit(released_mask, id);

      if (min_released==0 || id < min_released) {
         min_released = id;
      }

      ++num_released;
   }
}
