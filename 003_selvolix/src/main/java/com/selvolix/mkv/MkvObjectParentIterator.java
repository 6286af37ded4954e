package com.selvolix.mkv;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields start first, then follows type_n links until null. remove is unsupported.
 */
final class MkvObjectParentIterator implements Iterator {

	MkvObject current;

	MkvObjectParentIterator(MkvObject start) {
		this.current = start;
	}

	@Override
	public boolean hasNext() {
		return current != null;
	}

	@Override
	public Object next() {
		MkvObject res = current;
		if (res == null)
			throw new NoSuchElementException();
		current = res.type_n;
		return res;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
