package com.selvolix.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** 
 * Multimap from Key to an ArrayList<Value>
 * 
*/
@SuppressWarnings({"rawtypes", "unchecked"})
public class ListMultiMap 
{
	// Unlike SetMultiMap, a list may hold duplicates. Lists are never empty while stored.
	HashMap map = new HashMap ();

	/** 
	 * Add a element to this multi-map
	 *
	 * @return true
	 */
	public boolean add( Object key, Object value )
	{
		ArrayList list = (ArrayList) map.get( key );

		if ( list == null ) {
			list = new ArrayList (4);
			map.put( key, list );
		} 
		// Duplicates are appended, so this always returns true.
		list.add( value );
		return true;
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
		ArrayList list = (ArrayList) map.get( key );

		if ( list != null ) {
			// ArrayList.remove drops only the first equal element, so other copies stay.
			boolean res = list.remove( value );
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
		ArrayList list = (ArrayList) map.remove( key );

		if ( list != null ) {
			try {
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
	 * 		the list of the removed values
	 */
	public ArrayList removeKey( Object key )
	{
		// Returns the live list, or null for an absent key.
		return (ArrayList) map.remove( key );
	}

	
	/**
	 * Remove `value' from the set of values of all the key where it was present.
	 */
	public void removeValueFromAll( Object value )
	{
		Iterator it = map.values().iterator();
		while ( it.hasNext() ) {
			ArrayList toset = (ArrayList) it.next ();
			// Only one occurrence per key is removed. A list keeps its key while duplicates
			// remain.
			toset.remove( value );
			if ( toset.isEmpty() )
				it.remove();
		}
	}

	/**
	 * @return true if the key is associated to the value
	 */
	public boolean containsPair( Object key, Object value )
	{
		ArrayList list = (ArrayList) map.get( key );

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
		ArrayList list = (ArrayList) map.get( key );
		
		if ( list != null )
			return list.toArray();
		else
			return null;
	}

	public boolean containsKey( Object key )
	{
		return map.get( key ) != null;
	}

	/** 
	 * collect all the values into an ArrayList 
	 */
	public ArrayList allValues()
	{
		ArrayList res = new ArrayList ();

		Iterator it = map.values().iterator();
		while ( it.hasNext() ) {
			ArrayList toset = (ArrayList) it.next ();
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
		return map.keySet();
	}

	/**
	 * @return 
	 * 		a Set with all the values associated to the key
	 */
	public Set valuesSet( Object key )
	{
		ArrayList list = (ArrayList) map.get( key );
		// This is a copy, so duplicates collapse and changes do not reach the map.
		return list != null ? new HashSet( list ) : null;
	}

	/**
	 * clear all the values of this multi map
	 * 
	 */
	public void clearAll ()
	{
		Iterator it = map.values().iterator();
		while ( it.hasNext() ) {
			ArrayList toset = (ArrayList) it.next ();
			toset.clear();
		}
		map.clear();
	}
}
