/*
 * A reusable window over another CharSequence covering [start, end). reset re-points it without
 * copying characters, so changes to a mutable backing sequence show through. Indexes passed to
 * charAt and subSequence are relative to start and checked against the window.
 */
package com.selvolix.utils;

public class CharSequenceView implements CharSequence {

   CharSequence backing;

   int start;
   int end;

   public void reset(CharSequence b, int start, int end) {
      if (start < 0 || end < 0 || end > b.length() || start > end) {
         throw new IndexOutOfBoundsException();
      }

      this.backing = b;
      this.start = start;
      this.end = end;

   }

   public int length() {
      return end - start;
   }

   public char charAt(int index) {
      int res =  start + index;

      if (index < 0 || res >= end) {
         throw new IndexOutOfBoundsException();
      }

      return backing.charAt(res);
   }

   public java.lang.CharSequence subSequence(int beginIndex, int endIndex) {
      if (beginIndex < 0 || endIndex < 0 || endIndex > ( end-start)  ||
         start+beginIndex > end
      ) {
         throw new IndexOutOfBoundsException();
      }

      return backing.subSequence(start+beginIndex, start+endIndex);
   }

   public String toString() {
      // append(CharSequence) reads the view through its own charAt, so the copy holds only the
      // window.
      StringBuffer sb = new StringBuffer(length());
      sb.append(this);
      return sb.toString();
   }
}
