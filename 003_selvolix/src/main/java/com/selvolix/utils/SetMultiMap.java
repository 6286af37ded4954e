package com.selvolix.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * Multimap from Key to a Set<Value>.
 * 
*/
@SuppressWarnings({"rawtypes", "unchecked"})
public class SetMultiMap 
{
	// Invariant: every stored set is non-empty. Methods that empty a set also remove its key.
	HashMap map = new HashMap();

	/** 
	 * Add a element to this multi-map
	 *
	 * @return 
	 * 		true if the value hasn't been inserted already
	 */
	public boolean add( Object key, Object value )
	{
		// Works with a null key, because HashMap accepts one.
		HashSet list = (HashSet) map.get( key );

		if ( list == null ) {
			// The set is created with the first value in it, so the map never holds an empty set.
			list = new HashSet (128);
			map.put( key, list );
			list.add( value );
			return true;
		} else if ( ! list.contains( value ) ) {
			list.add( value );
			return true;
		} else 
			return false;
	}

	/**
	 * Remove a `value' from the set of values associated to `key'
	 * 
	 * \return
	 *     true if the value has been removed
	 *     false if the value was not there
	 */
	public boolean remove( Object key, Object value )
	{
		HashSet list = (HashSet) map.get( key );

		if ( list != null ) {
			boolean res = list.remove( value );
			// Dropping an emptied set keeps containsKey and keys() meaning "has at least one
			// value".
			if ( res && list.isEmpty() ) {
				map.remove( key );
				list = null;
			}
			return res;
		} else
			return false;
	}

	/**
	 * Remove all values associated to `key'
	 * 
	 * \return
	 * 		an array with the removed values
	 */
	public Object[] removeAllValues( Object key )
	{
		// The set is detached before it is copied, then cleared after the copy so its values are
		// released.
		HashSet list = (HashSet) map.remove( key );

		if ( list != null ) {
			try {
				// Returns null, not an empty array, when the key is absent.
				return list.toArray();
			} finally {
				list.clear();
			}			
		} else
			return null;
	}

	/**
	 * Remove the key from the map
	 * 
	 * \return
	 * 		the collection of the removed values
	 */
	public Collection removeKey( Object key )
	{
		HashSet list = (HashSet) map.remove( key );

		if ( list != null ) {
			// Returns the detached internal set itself, not a copy.
			return list;	
		} else
			return null;
	}

	
	/**
	 * Remove `value' from the set of values of all the key where it was present.
	 * 
	 * \return
	 * 		a list of the keys where the value has been removed
	 */
	public Collection removeValueAndCollectKeys( Object value )
	{
		ArrayList res = new ArrayList();

		Iterator it = map.entrySet().iterator();
		while ( it.hasNext() ) {
			Map.Entry entry = (Map.Entry) it.next ();
			Object obj = entry.getKey();
			HashSet toset = (HashSet) entry.getValue();
			// Removal goes through the iterator so empty entries can be dropped during the walk
			// without a ConcurrentModificationException.
			if ( toset.remove( value ) ) {
				res.add( obj );
				if ( toset.isEmpty() )
					it.remove();
			}
		}

		return res;
	}

	/**
	 * Remove `value' from the set of values of all the key where it was present.
	 */
	public void removeValueFromAll( Object value )
	{
		Iterator it = map.values().iterator();
		while ( it.hasNext() ) {
			HashSet toset = (HashSet) it.next ();
			toset.remove( value );
			if ( toset.isEmpty() )
				it.remove();
		}
	}

	/**
	 * @return 
	 * 		true if the key is associated ot the value
	 */
	public boolean containsPair( Object key, Object value )
	{
		HashSet list = (HashSet) map.get( key );

		if ( list != null )
			return list.contains( value );
		else 
			return false;
	}

	/** 
	 * return the list of the values of a key
	 * 
	 * \return 
	 * 		an array with the values associated with the key
	 */
	public Object[] valuesArray( Object key )
	{
		HashSet list = (HashSet) map.get( key );
		
		if ( list != null )
			return list.toArray();
		else
			return null;
	}

	public boolean containsKey( Object key )
	{
		// Equivalent to map.containsKey, because null sets are never stored.
		return map.get( key ) != null;
	}

	/** 
	 * collect all the values into a HashSet 
	 */
	public HashSet allValues()
	{
		HashSet res = new HashSet ();

		Iterator it = map.values().iterator();
		while ( it.hasNext() ) {
			HashSet toset = (HashSet) it.next ();
			res.addAll( toset );
		}

		return res;
	}

	/**
	 * @return
	 * 		a Set with all the keys present in the map
	 */
	public Set keys()
	{
		// This is a live view: removing keys through it also removes their sets.
		return map.keySet();
	}

	/**
	 * @return 
	 * 		a Set with all the values associated to the key
	 */
	public Set valuesSet( Object key )
	{
		// Returns the internal set itself. Emptying it directly bypasses the non-empty invariant.
		// Returns null for an absent key.
		return (Set)map.get( key );
	}

	/**
	 * clear all the values of this multi map
	 * 
	 */
	public void clearAll ()
	{
		// Each set is cleared before the map so that any set handed out earlier through valuesSet
		// also ends up empty.
		Iterator it = map.values().iterator();
		while ( it.hasNext() ) {
			HashSet toset = (HashSet) it.next ();
			toset.clear();
		}
		map.clear();
	}
}
