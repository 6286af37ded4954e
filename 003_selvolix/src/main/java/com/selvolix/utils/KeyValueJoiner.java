/*
 * Joins pairs as "k=v" separated by commas, stopping at the shorter array; null values yield "".
 */
package com.selvolix.utils;

public class KeyValueJoiner
{
	
	public static String join( String [] keys, String[] values )
	{
		String res = "";
		if ( values == null )
			return res;
		int count = Math.min(keys.length, values.length);
		for ( int i = 0; i < count; i++ )
			res += keys[ i ] + '=' + values[ i ] + ((count - 1) == i ? "" : ",");
		return res;
	}
}
