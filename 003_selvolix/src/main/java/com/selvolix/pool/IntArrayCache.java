/*
 * The int counterpart of ByteArrayCache. Arrays are pooled per exact length below maxLength, up to
 * maxSize per length, and counts tracks each bucket's stack height. No method takes a lock.
 */
package com.selvolix.pool;

public class IntArrayCache {
   final int maxLength;
   final int maxSize;
   int[][][] buffers;
   int[] counts;
   final int[] template;

   public IntArrayCache(int maxLength, int maxSize) {
      this.maxLength = maxLength;
      this.maxSize = maxSize;
      this.buffers = new int[maxLength][][];
      this.counts = new int[maxLength];
      this.template = new int[maxLength];
   }

   public final int[] getCopy(int len) {
      if(len < this.maxLength && this.counts[len] > 0) {
         // A reused array's first len ints are reset by copying from template, an all-zero array
         // of length maxLength that nothing writes, so getCopy returns zeros as new int[len]
         // would; get skips this.
         int[] res = this.buffers[len][--this.counts[len]];
         System.arraycopy(this.template, 0, res, 0, len);
         return res;
      } else {
         return new int[len];
      }
   }

   public final int[] get(int len) {
      return len < this.maxLength && this.counts[len] > 0?this.buffers[len][--this.counts[len]]:new int[len];
   }

   public final void release(int[] buff) {
      int len = buff.length;
      // An array is kept only if its length is below maxLength and its bucket holds fewer than
      // maxSize; with IntArrayPool's (100, 20), a length-100 array is never kept.
      if(len < this.maxLength && this.counts[len] < this.maxSize) {
         if(this.buffers[len] == null) {
            this.buffers[len] = new int[this.maxSize][];
         }

         this.buffers[len][this.counts[len]++] = buff;
      }

   }
}
