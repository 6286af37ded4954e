/*
 * Iterates only the MkvObjects whose isValid() is true, buffering one match ahead like
 * PublishIterator but with no isSent test.
 */
package com.selvolix.mkv;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ValidPublishIterator implements Iterator {
   final Iterator it;
   boolean hasNext;
   Object next;

   ValidPublishIterator(Iterator iterator) {
      this.it = iterator;
      this.hasNext = this.hasNext_i();
   }

   public boolean hasNext() {
      return this.hasNext;
   }

   boolean hasNext_i() {
      while(this.it.hasNext()) {
         MkvObject obj = (MkvObject)this.it.next();
         if (obj.isValid()) {
            this.hasNext = true;
            this.next = obj;
            return true;
         }
      }

      this.next = null;
      return false;
   }

   /**
    * Returns the buffered object and fetches the next match first, so hasNext stays accurate; when
    * none remains it throws NoSuchElementException.
    */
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
