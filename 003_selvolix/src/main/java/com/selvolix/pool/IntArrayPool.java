/*
 * Static facade that gives each thread its own IntArrayCache(100, 20), with getCopy, get and
 * release forwarding to the calling thread's cache. An array obtained on one thread and released
 * on another lands in the second thread's cache.
 */
package com.selvolix.pool;

public class IntArrayPool {
   private static ThreadLocal<com.selvolix.pool.IntArrayCache> pool = new ThreadLocal<com.selvolix.pool.IntArrayCache>() {
      // Called through initialValue once per thread, on that thread's first access to the pool.
      protected synchronized com.selvolix.pool.IntArrayCache createPool() {
         return new com.selvolix.pool.IntArrayCache(100, 20);
      }

      @Override
      protected com.selvolix.pool.IntArrayCache initialValue() {
         return this.createPool();
      }
   };

   private static com.selvolix.pool.IntArrayCache getPool() {
      return pool.get();
   }

   public static final int[] getCopy(int len) {
      return getPool().getCopy(len);
   }

   public static final int[] get(int len) {
      return getPool().get(len);
   }

   public static final void release(int[] buff) {
      getPool().release(buff);
   }
}
