/*
 * Maps String keys to Object values in a power-of-two array of singly linked HashEntry chains,
 * where a key's bucket is its hashCode masked by table.length-1. Lookups and removals also accept
 * an AsciiBuffer, which only finds an entry whose String hash equals the buffer's hashCode and
 * which equalsString accepts. Adding a key grows size, and once the size before an insertion
 * reaches threshold the table doubles and transfer relinks every entry. Structural changes bump
 * modCount, which the iterators compare to detect changes made outside their own remove.
 */
package com.selvolix.utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ChainedHashMap {
   
    static final int DEFAULT_INITIAL_CAPACITY = 16;

   
    /**
     * Largest table length; at this size resize stops doubling and lifts threshold to
     * Integer.MAX_VALUE.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;

   
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

   
    /**
     * Length is always a power of two, so indexFor can mask instead of taking a remainder.
     */
    transient HashEntry[] table;

   
    transient int size;

   
    /**
     * Size at which the next insertion doubles the table: capacity * loadFactor, truncated.
     */
    int threshold;

   
    final float loadFactor;

   
    /**
     * Bumped when a new key is added, on removal and on clear, but not when put replaces the value
     * of an existing key.
     */
    transient volatile int modCount;

    /**
     * Capacity is rounded up to the next power of two: 20 becomes 32 with threshold 24 at load
     * factor 0.75, and 0 becomes 1 with threshold 0. Values above MAXIMUM_CAPACITY are clamped
     * rather than rejected.
     */
    public ChainedHashMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0){
            throw new IllegalArgumentException(
                    "Illegal initial capacity: " + initialCapacity);
        }
        if (initialCapacity > MAXIMUM_CAPACITY){
            initialCapacity = MAXIMUM_CAPACITY;
        }
        if (loadFactor <= 0 || Float.isNaN(loadFactor)){
            throw new IllegalArgumentException(
                    "Illegal load factor: " + loadFactor);
        }
        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        while (capacity < initialCapacity){
            capacity <<= 1;
        }
        this.loadFactor = loadFactor;
        threshold = (int) (capacity * loadFactor);
        table = new HashEntry[capacity];
        init();
    }

    public ChainedHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * 16 buckets with threshold 12.
     */
    public ChainedHashMap() {
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        table = new HashEntry[DEFAULT_INITIAL_CAPACITY];
        init();
    }

    // internal utilities

   
    void init() {
        // Initialization hook; does nothing
    }


   
    /**
     * Identity short-circuits; otherwise compareTo gives equality on content, and x must not be
     * null.
     */
    static boolean keysEqual(String x, String y) {
        return x==y || (x.compareTo(y)==0);
    }

   
    /**
     * With length a power of two this keeps the low bits of h, so negative hashes land in range
     * too: hash 37 in 16 buckets goes to 5, hash -1 to 15.
     */
    static int indexFor(int h, int length) {
        return h & (length-1);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns null when absent, which can't be told apart from a stored null value; containsKey
     * separates the two. The hash check comes first so equalsString only runs on matching hashes;
     * a null key throws on key.hashCode().
     */
    public Object get(AsciiBuffer key) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry e = table[i]; 
        while (e != null) {
            if (e.key.hashCode() == hash && key.equalsString(e.key)) {
                return e.value;
            }
            e = e.next;
        }
        return e;
    }
    
    public Object get(String key) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry e = table[i]; 
        while (e != null) {
            if (e.key.hashCode() == hash && keysEqual(key, e.key)) {
                return e.value;
            }
            e = e.next;
        }
        return e;
    }

    public boolean containsKey(AsciiBuffer key) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry e = table[i]; 
        while (e != null) {
            if (e.key.hashCode() == hash && key.equalsString(e.key)) {
                return true;            
            }
            e = e.next;
        }
        return false;
    }
    
    /**
     * Replacing an existing key's value returns the old value and leaves size and modCount alone;
     * a new key is prepended to its chain and null is returned.
     */
    public Object put(String key, Object value) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry e = table[i]; 
        while (e != null) {
            if (e.key.hashCode() == hash && keysEqual(key, e.key)) {         
                Object oldValue = e.value;
                e.value = value;
                return oldValue;  
            }
            e = e.next;
        }
        modCount++;
        addEntry(key, value, i);
        return null;    
    }

    /**
     * Leaves an existing mapping untouched and returns false; true means the key was added, which
     * can trigger a resize.
     */
    public boolean putIfAbsent(String key, Object value) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry e = table[i]; 
        while(e != null) {
            if (e.key.hashCode() == hash && keysEqual(key, e.key)) {
                return false;
            }
            e = e.next;
        }
        modCount++;
        addEntry(key, value, i);
        return true;    
    }
    
    /**
     * Update-or-insert through createEntry, so it neither bumps modCount nor checks threshold.
     */
    private void assign(String key, Object value) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry e = table[i]; 
        while (e != null) {
            if (e.key.hashCode() == hash && keysEqual(key, e.key)) {
                e.value = value;
                return;
            }
            e = e.next;
        }

        createEntry(key, value, i);
    }


   
    /**
     * Once the table is at MAXIMUM_CAPACITY it stops growing and raises threshold so addEntry no
     * longer calls this.
     */
    void resize(int newCapacity) {
        HashEntry[] oldTable = table;
        int oldCapacity = oldTable.length;
        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        HashEntry[] newTable = new HashEntry[newCapacity];
        transfer(newTable);
        table = newTable;
        threshold = (int) (newCapacity * loadFactor);
    }

   
    /**
     * Empties each old bucket and prepends its entries to their new buckets, so entries that share
     * a new bucket end up in reversed order; the index is recomputed from the key's hash.
     */
    void transfer(HashEntry[] newTable) {
        HashEntry[] src = table;
        int newCapacity = newTable.length;
        for (int j = 0; j < src.length; j++) {
            HashEntry e = src[j];
            if (e != null) {
                src[j] = null;
                do {
                    HashEntry next = e.next;
                    int i = indexFor(e.key.hashCode(), newCapacity);
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }


    /**
     * Returns the removed value, or null when no entry matched.
     */
    public Object remove(AsciiBuffer key) {
        HashEntry e = removeEntryByKey(key);
        return (e == null ? e : e.value);
    }

    public Object remove(String key) {
        HashEntry e = removeEntry(key);
        return (e == null ? e : e.value);
    }

    /**
     * prev trails e by one node: when the match is the bucket head (prev == e) the head moves to
     * next, otherwise the predecessor skips it. Returns null when no entry matches.
     */
    HashEntry removeEntryByKey(AsciiBuffer key) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry prev = table[i];
        HashEntry e = prev;

        while (e != null) {
            HashEntry next = e.next;
            if (e.key.hashCode() == hash && 
                 (key.equalsString(e.key))) {
                modCount++;
                size--;
                if (prev == e){
                    table[i] = next;
                } else {
                    prev.next = next;
                }
                return e;
            }
            prev = e;
            e = next;
        }

        return e;
    }

    /**
     * Same unlinking by String key; the iterators' remove also goes through here.
     */
    HashEntry removeEntry(String key) {
        int hash = key.hashCode();
        int i = indexFor(hash, table.length);
        HashEntry prev = table[i];
        HashEntry e = prev;

        while (e != null) {
            HashEntry next = e.next;
            if (e.key.hashCode() == hash && keysEqual(key, e.key)) {
                modCount++;
                size--;
                if (prev == e){
                    table[i] = next;
                } else {
                    prev.next = next;
                }
                return e;
            }
            prev = e;
            e = next;
        }

        return e;
    }

   
    /**
     * Keeps the current table length; each chain node is unlinked so no entry still references
     * another.
     */
    public void clear() {
        modCount++;
        HashEntry tab[] = table;
        for (int i = 0; i < tab.length ; i++) {
            for (HashEntry e = tab[i] ; e != null ; ) {
                HashEntry t = e;
                e = e.next;
                t.next = null;
            }
            tab[i] = null;
        }
        size = 0;
    }

   
    /**
     * Chain node: the key is fixed, while the value can be replaced in place by put or setValue.
     */
    static final class HashEntry implements Map.Entry {
        final String key;
        Object value;
        HashEntry next;

        HashEntry(String k, Object v, HashEntry n) {
            value = v;
            next = n;
            key = k;
        }


        public Object getKey() {
            return key;
        }

       
        public Object getValue() {
            return value;
        }

       
        public Object setValue(Object newValue) {
            Object oldValue = value;
            value = newValue;
            return oldValue;
        }

       
        /**
         * Equal when both key and value match another Map.Entry's, null-aware.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)){
                return false;
            }
            Map.Entry e = (Map.Entry)o;
            Object k1 = getKey();
            Object k2 = e.getKey();
            if (k1 == k2 || (k1 != null && k1.equals(k2))) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (v1 == v2 || (v1 != null && v1.equals(v2))){
                    return true;
                }
            }
            return false;
        }

       
        /**
         * Uses only the key's hash, the same hash that chooses the bucket.
         */
        public int hashCode() {
            return key.hashCode();
        }

       
        public String toString() {
            return getKey() + "=" + getValue();
        }


    }

   
    /**
     * Prepends, then compares the size before the increment with threshold: with 16 buckets and
     * threshold 12 the 13th insertion doubles the table to 32.
     */
    void addEntry(String key, Object value, int bucketIndex) {
        table[bucketIndex] = new HashEntry(key, value, table[bucketIndex]);
        if (size++ >= threshold){
            resize(2 * table.length);
        }
    }

   
    void createEntry(String key, Object value, int bucketIndex) {
        table[bucketIndex] = new HashEntry(key, value, table[bucketIndex]);
        size++;
    }

   
    /**
     * A new list in bucket order from index 0 up; adding or removing map entries afterwards does
     * not change it.
     */
    public List values() {
        ArrayList res;
        res = new ArrayList(size());
        for(int j=0; j<table.length; j++) {
            HashEntry e=table[j];
            if(e!=null) {
                do {
                    res.add(e.getValue());
                    e=e.next;
                } while (e!=null);
            }
        }
        return res;
    }

    public Iterator valueIterator() {
        return new ValueIterator();
    }
    
    private class ValueIterator extends HashIterator {
        public Object next() {
            return nextEntry().value;
        }
    }

    private class KeyIterator extends HashIterator {
        public Object next() {
            return nextEntry().getKey();
        }
    }

    public Iterator entryIterator() {
        return new EntryIterator();
    }
    private class EntryIterator extends HashIterator {
        public Object next() {
            return nextEntry();
        }
    }

    /**
     * Walks buckets from the last index down to 0 and each chain head to tail, so its order
     * differs from values(). nextEntry_ holds the entry to return next and index the bucket being
     * walked.
     */
    private abstract class HashIterator implements Iterator {
        HashEntry nextEntry_;    
        int expectedModCount;  
        int index;             
        HashEntry current;     
        
        /**
         * Records modCount and stops on the first non-empty bucket scanning down; an empty map
         * leaves nextEntry_ null.
         */
        HashIterator() {
            expectedModCount = modCount;
            HashEntry[] t = table;
            int i = t.length;
            HashEntry n = null;
            if (size != 0) { // advance to first entry
                while (i > 0 && (n = t[--i]) == null);
            }
            nextEntry_ = n;
            index = i;
        }
        
        public boolean hasNext() {
            return nextEntry_ != null;
        }

        /**
         * Throws ConcurrentModificationException if the map changed structurally since
         * construction or this iterator's last remove. The successor is the rest of the chain, or
         * else the next lower non-empty bucket.
         */
        HashEntry nextEntry() {
            if (modCount != expectedModCount){
                throw new ConcurrentModificationException();
            }
            HashEntry entry = nextEntry_;
            if (entry == null){
                throw new NoSuchElementException();
            }

            HashEntry n = entry.next;
            HashEntry[] t = table;
            int i = index;
            while (n == null && i > 0){
                n = t[--i];
            }
            index = i;
            nextEntry_ = n;
            return current = entry;
        }
        
        /**
         * Allowed once per next, since clearing current rejects a second call; after removing by
         * key it adopts the new modCount so this iterator keeps working.
         */
        public void remove() {
            if (current == null){
                throw new IllegalStateException();
            }
            if (modCount != expectedModCount){
                throw new ConcurrentModificationException();
            }
            Object k = current.key;
            current = null;
            ChainedHashMap.this.removeEntry((String)k);
            expectedModCount = modCount;
        }

    }
}
