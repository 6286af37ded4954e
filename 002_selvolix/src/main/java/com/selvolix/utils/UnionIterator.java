package com.selvolix.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A UnionIterator allows to browse the elements of a group of
 * java.util.Iterator, and to browse them sequentially. 
 */
public class UnionIterator implements Iterator {
    private final Iterator[] list;
    private int index = 0;
    private Iterator last = null;
    
    /**
     * Instantiates a UnionIterator from an array of Iterator 
     * @param list The array of Iterator. Must not be null
     */   
    public UnionIterator(Iterator list[]) {
        this.list = list;
    }
    /**
     * @return true if there is at least one more element to visit in the 
     * sequential order, false otherwise 
     */     
    public boolean hasNext() {
        if (index >= list.length)
            return false;
        else if (list[index].hasNext())
            return true;
        else {
            ++index;
            return hasNext();
        }
    }
    /**
     * @return the next element in the iteration. 
     * Calling this method repeatedly until the hasNext() method returns false 
     * will return each element of group of Iterator.
     * @throws NoSuchElementException iteration has no more elements. 
     */
    public Object next() {
        if (index >= list.length)
            throw new NoSuchElementException();
        else if (list[index].hasNext())
            return (last = list[index]).next();
        else {
            ++index;
            return next();
        }
    }
    /**
     * Remove the element involved on the last next call 
     * from the Collection which generated that Iterator. 
     * The behavior of an iterator is unspecified if the 
     * underlying collection is modified while the iteration is in progress 
     * in any way other than by calling this method.
     * @exception IllegalStateException next has not yet been called 
     */     
    public void remove() {
        if (last == null)
            throw new IllegalStateException();
        else {
            last.remove();
        }
    }
}
