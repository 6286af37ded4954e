/*
 * Recycles byte arrays in buckets keyed by exact length, for lengths below maxLength. Each bucket
 * is a stack of at most maxSize arrays, and counts[len] is its height. Neither get nor release
 * takes a lock.
 */
package com.selvolix.pool;

public class ByteArrayCache {
   final int maxLength;
   final int maxSize;
   byte[][][] buffers;
   int[] counts;
   final byte[] template;

   public ByteArrayCache(int maxLength, int maxSize) {
      this.maxLength = maxLength;
      this.maxSize = maxSize;
      this.buffers = new byte[maxLength][][];
      this.counts = new int[maxLength];
      this.template = new byte[maxLength];
   }

   public final byte[] getCopy(int len) {
      if(len < this.maxLength && this.counts[len] > 0) {
         // getCopy zeroes the first len bytes of a reused array by copying from template, which
         // nothing writes and so stays all zero; get hands the array back with its old contents.
         byte[] res = this.buffers[len][--this.counts[len]];
         System.arraycopy(this.template, 0, res, 0, len);
         return res;
      } else {
         return new byte[len];
      }
   }

   public final byte[] get(int len) {
      return len < this.maxLength && this.counts[len] > 0?this.buffers[len][--this.counts[len]]:new byte[len];
   }

   public final void release(byte[] buff) {
      int len = buff.length;
      // Arrays of length maxLength or more, and arrays released into a full bucket, are dropped,
      // and a bucket's slot array is allocated on its first release. With maxLength 100 and
      // maxSize 20, the 21st length-10 array released is dropped.
      if(len < this.maxLength && this.counts[len] < this.maxSize) {
         if(this.buffers[len] == null) {
            this.buffers[len] = new byte[this.maxSize][];
         }

         this.buffers[len][this.counts[len]++] = buff;
      }

   }
}
