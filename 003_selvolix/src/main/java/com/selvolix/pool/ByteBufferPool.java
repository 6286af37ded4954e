/*
 * One process-wide ByteBufferCache capped at 4194304 bytes of total capacity; both methods are
 * static synchronized, so every caller shares one class lock.
 */
package com.selvolix.pool;

import java.nio.ByteBuffer;

public class ByteBufferPool {
   private static final ByteBufferCache pool = new ByteBufferCache(4194304);

   public static synchronized void release(ByteBuffer buffer) {
      pool.release(buffer);
   }

   public static synchronized ByteBuffer get(int size) {
      return pool.get(size);
   }
}
