/*
 * Caches released ByteBuffers as a stack whose combined capacity stays within maxSize. get
 * inspects only the most recently released buffer. If that buffer is big enough, it is removed,
 * its capacity is subtracted from the total, and it is cleared; otherwise a fresh heap buffer is
 * allocated and the stack is left as it was.
 */
package com.selvolix.pool;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ByteBufferCache {
   private final int maxSize;
   private final ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
   private int totalCapacity;

   public ByteBufferCache(int maxSize) {
      this.maxSize = maxSize;
   }

   public void release(ByteBuffer buffer) {
      // A buffer that would push the total past maxSize is dropped: with maxSize 100, releasing
      // capacities 60 and then 50 keeps only the first.
      if(this.totalCapacity + buffer.capacity() <= this.maxSize) {
         this.buffers.add(buffer);
         this.totalCapacity += buffer.capacity();
      }

   }

   public ByteBuffer get(int size) {
      // A cached buffer is returned only if it holds the requested size, cleared.
      if(!this.buffers.isEmpty() && this.buffers.get(this.buffers.size() - 1).capacity() >= size) {
         ByteBuffer res = this.buffers.remove(this.buffers.size() - 1);
         this.totalCapacity -= res.capacity();
         // clear sets the limit to the full capacity, so a reused buffer can be larger than the
         // requested size.
         res.clear();
         return res;
      } else {
         return ByteBuffer.allocate(size);
      }
   }
}
