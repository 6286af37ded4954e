/*
 * Iterates a fixed array of iterators one after another, returning all elements of the first, then
 * of the second, and so on. current marks the iterator in use; both hasNext and next move it past
 * exhausted iterators, and lastIterator remembers which one produced the latest element so remove
 * can reach it.
 */
package com.selvolix.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChainedIterator implements Iterator {
    private final Iterator[] iterators;
    private int current = 0;
    private Iterator lastIterator = null;

    public ChainedIterator(Iterator[] iterators) {
        this.iterators = iterators;
    }

    /**
     * Each recursive call skips one exhausted iterator, so a long run of empty iterators deepens
     * the stack by one frame each.
     */
    public boolean hasNext() {
        if (current >= iterators.length) {
            return false;
        }
        if (iterators[current].hasNext()) {
            return true;
        }
        current++;
        return hasNext();
    }

    public Object next() {
        if (current >= iterators.length) {
            throw new NoSuchElementException();
        }
        if (iterators[current].hasNext()) {
            lastIterator = iterators[current];
            return lastIterator.next();
        }
        current++;
        return next();
    }

    /**
     * Delegates to the iterator that returned the last element, even if a hasNext call has
     * since advanced current past it.
     */
    public void remove() {
        if (lastIterator == null) {
            throw new IllegalStateException();
        }
        lastIterator.remove();
    }
}
