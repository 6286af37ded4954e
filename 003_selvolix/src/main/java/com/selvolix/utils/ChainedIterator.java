package com.selvolix.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the elements of each iterator in array order, skipping exhausted ones by advancing
 * current. Each consecutive empty iterator adds a level of recursion.
 */
public class ChainedIterator implements Iterator {
    private final Iterator[] iterators;
    private int current = 0;

    public ChainedIterator(Iterator[] iterators) {
        this.iterators = iterators;
    }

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
            return iterators[current].next();
        }
        current++;
        return next();
    }

    /**
     * Delegates to iterators[current]. A hasNext call that advanced past an exhausted iterator
     * makes this act on the next iterator instead.
     */
    public void remove() {
        if (current >= iterators.length) {
            throw new NoSuchElementException();
        }
        iterators[current].remove();
    }
}
