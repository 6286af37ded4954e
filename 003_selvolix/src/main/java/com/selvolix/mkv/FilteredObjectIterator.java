/*
 * Iterates over MkvObjects from a source iterator and yields only those whose sent and valid flags
 * both equal the given ones. It always holds the next match ahead of time, so building one already
 * reads source elements up to the first match.
 */
package com.selvolix.mkv;

import java.util.Iterator;
import java.util.NoSuchElementException;

class FilteredObjectIterator implements Iterator {
    final Iterator source;
    boolean sent;
    boolean valid;
    boolean nextAvailable;
    Object nextObject;

    FilteredObjectIterator(Iterator i, boolean sent, boolean valid) {
	this.source = i;
	this.sent = sent;
	this.valid = valid;
	// Looking ahead here is what lets hasNext answer without touching the source.
	this.nextAvailable = advance();
    }

    public boolean hasNext() {
	return nextAvailable;
    }

    /**
     * Skips non-matching objects and stores the first match. On exhaustion it clears nextObject,
     * and the callers store false.
     */
    boolean advance() {
	while(source.hasNext()) {
	    MkvObject obj = (MkvObject)source.next();

	    // only return objects matching flags
	    if(sent == obj.isSent() && valid == obj.isValid()) {
		nextAvailable = true;
		nextObject = obj;
		return true;
	    }
	}
	nextObject = null;
	return false;
    }

    public Object next() {
	if(nextAvailable) {
	    Object res = nextObject;
	    // The stored match is returned only after the following one has been found.
	    nextAvailable = advance();
	    return res;
	} else
	    throw new NoSuchElementException();
    }

    public void remove() {
	throw new UnsupportedOperationException();
    }
}
