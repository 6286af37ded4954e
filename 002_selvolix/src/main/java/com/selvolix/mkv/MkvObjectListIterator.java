/*
 * Walks a chain of MkvObject instances through their obj_n links, from the start given to the
 * constructor until a null link. next throws NoSuchElementException past the end, and remove is
 * not supported.
 */
package com.selvolix.mkv;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class MkvObjectListIterator implements Iterator {

    MkvObject cursor = null;

    MkvObjectListIterator(MkvObject start) {
        cursor = start;
    }

    public boolean hasNext() {
        return cursor != null;
    }

    public Object next() {
        final MkvObject res = cursor;
        if (res == null) {
            throw new NoSuchElementException();
        }
        cursor = res.obj_n;
        return res;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
