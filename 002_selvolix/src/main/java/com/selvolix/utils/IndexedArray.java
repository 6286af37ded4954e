/*
 * A multimap from keys to HashSets of values, holding each value at most once under a key. A key's
 * set is created on its first add and leaves the map once delete, removeValue or
 * removeValuesReturnKeys empties it, so contains(key) normally means at least one value. get,
 * removeKey and getAllValues return copies, while getKeys, getValues and removeKeyAsCollection
 * hand out the live view or set itself.
 */
package com.selvolix.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IndexedArray {
   
   HashMap index;
   
   public IndexedArray() {
      index = new HashMap();
   }
   
   public boolean add_unique(Object key, Object value) {
      HashSet list = (HashSet) index.get(key);
      if (list == null) {
         // Each new set is presized for 1024 values.
         list = new HashSet(1024);
         index.put(key, list); 
         list.add(value);
         return true;
      } else {
         if (!list.contains(value)) {
         list.add(value);
         return true;
         }
      }
      // false means value was already stored under key.
      return false;
   }

   public boolean delete(Object key, Object value) {
      HashSet list = (HashSet) index.get(key);
      if (list != null) {
         // The key is dropped only when this removal empties its set.
         boolean res = list.remove(value);
         if (res) {
            if (list.isEmpty() == true) {
               index.remove(key);
               list= null;
            }
         }
         return res;
      }
      return false;
   }
   
   public Object[] removeKey(Object key) {
      HashSet list = (HashSet) index.remove(key);
      if (list != null) {
         // The array is built before the finally block clears the removed set, so the caller gets
         // the values and the set ends up empty.
         try {
      return list.toArray();
         } finally {
            list.clear();
         }
      }
      return null;
   }
   
   public Collection removeKeyAsCollection(Object key)
   {
      // Unlike removeKey, this returns the removed set itself, uncleared.
      HashSet list = (HashSet) index.remove(key);
      if (list != null) return list;
      return null;
   }
   
   public Collection removeValuesReturnKeys(Object value) {
      ArrayList res = new ArrayList();
      Iterator it = index.entrySet().iterator();
     
      Map.Entry e;
      
      while(it.hasNext()) {
         e = (Map.Entry) it.next();
         Object obj = e.getKey();
         HashSet toset = (HashSet) e.getValue();
         // A key is reported only when its set held value; the iterator's remove drops emptied
         // sets during the walk without disturbing it.
         if (toset.remove(value)) { 
            res.add(obj);
         if (toset.isEmpty()) it.remove();
         }
      }      

      return res;
   }
   
   public void removeValue(Object value) {
   
      Iterator it = index.values().iterator();
      HashSet toset;

      while(it.hasNext()) {
         toset = (HashSet) it.next();

         // clean on the fly empty sets
         toset.remove(value);
         // Any empty set met here is removed, even one that was already empty before this call.
         if (toset.isEmpty()) it.remove();
      }      
   }

   public boolean find(Object key, Object value) {
      HashSet list = (HashSet) index.get(key);
      if (list != null) return list.contains(value);
      return false;
   }
   
   public Object[] get(Object key) {
      HashSet list = (HashSet) index.get(key);
      // Returns null, not an empty array, when key is absent.
      if (list != null) return list.toArray();
      return null;
   }
   
   public boolean contains(Object key)
   {
     return (index.get(key) != null);
   }


   public HashSet getAllValues() {
      HashSet res = new HashSet();
      Iterator it = index.values().iterator();

      HashSet toset;

      while(it.hasNext()) {
         toset = (HashSet) it.next();
         // A value stored under several keys appears once in the result.
         res.addAll(toset);
      }
      return res;
   }
   
   
   public Set getKeys() {
      // A live view of the map's keys; removing a key through it drops that key's whole set.
      return index.keySet();
   }

   public Set getValues(Object key) {
      // Returns the stored set itself, so changes affect the index, and emptying it this way
      // leaves the key present.
      return (Set) index.get(key);
   }


   public void clear() {
      // Each set is cleared before the map, so holders of sets from getValues see them empty.
      Iterator it = index.values().iterator();
      while(it.hasNext()) {
         HashSet toset = (HashSet) it.next();
         toset.clear();
      }
      index.clear();
   }      
}
