/*
 * Iterates the MkvObjects of an underlying iterator whose isSent and isValid both equal the flags
 * given at construction, and skips the rest. It looks one match ahead: the constructor fetches the
 * first match, and each next() returns the buffered object and then fetches the following one.
 */
package com.selvolix.mkv;

import java.util.Iterator;
import java.util.NoSuchElementException;

class PublishIterator implements Iterator {
   final Iterator it;
   boolean isSent;
   boolean isValid;
   boolean hasNext;
   Object next;

   PublishIterator(Iterator iterator, boolean isSent, boolean isValid) {
      this.it = iterator;
      this.isSent = isSent;
      this.isValid = isValid;
      this.hasNext = this.hasNext_i();
   }

   public boolean hasNext() {
      return this.hasNext;
   }

   boolean hasNext_i() {
      while(this.it.hasNext()) {
         // An element that is not an MkvObject raises ClassCastException here.
         MkvObject obj = (MkvObject)this.it.next();
         if (this.isSent == obj.isSent() && this.isValid == obj.isValid()) {
            this.hasNext = true;
            this.next = obj;
            return true;
         }
      }

      this.next = null;
      return false;
   }

   public Object next() {
      if (this.hasNext) {
         Object res = this.next;
         this.hasNext = this.hasNext_i();
         return res;
      } else {
         throw new NoSuchElementException();
      }
   }

   public void remove() {
      throw new UnsupportedOperationException();
   }
}
