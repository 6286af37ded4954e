/*
 * Wraps an iterator of MkvObject and yields only the objects whose isValid is true, by looking one
 * element ahead. The constructor primes that look-ahead, hasNext reports it without touching the
 * delegate, and next returns it and then advances. As a result the delegate is consumed one valid
 * element ahead of the caller.
 */
package com.selvolix.mkv;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ValidObjectIterator implements Iterator 
{
    final Iterator delegate;
    boolean hasPending;
    Object  pending;

    ValidObjectIterator(Iterator delegate)
    {
        this.delegate = delegate;
        hasPending = advance();
    }

    @Override
    public boolean hasNext()
    {
        return hasPending;
    }

    boolean advance()
    {
        while (delegate.hasNext())
        {
            // An element that is not an MkvObject throws ClassCastException here.
            MkvObject obj = (MkvObject) delegate.next();
            if (obj.isValid())
            {
                hasPending = true;
                // The valid object is stored and true is returned, since obj is not null.
                return ( pending = obj )!=null;
            }
        }
        pending = null;
        return false;
    }

    @Override
    public Object next()
    {
        if(hasPending)
        {
            Object res = pending;
            hasPending = advance();
            return res;
        }
        throw new NoSuchElementException();
    }

    /**
     * Not supported.
     */
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
