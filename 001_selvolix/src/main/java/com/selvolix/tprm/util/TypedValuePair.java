/*
 * Converts loosely typed values into Java values chosen by a type code, either one at a time or
 * from a flat array of alternating code and value entries.
 */
package com.selvolix.tprm.util;

import com.selvolix.iontesterrobotlib.TPRMTesterException;

public class TypedValuePair
{
	public static Object getTypedValue(
		String typeStr, 
		Object value) throws TPRMTesterException 
	{
		// Only the first character is checked, so "Int" acts like "I". An empty type string throws
		// StringIndexOutOfBoundsException, not TPRMTesterException.
		switch(typeStr.charAt(0))
		{
		case 'I':
		case 'T':
			return UtilInteger.valueOf(value);
		case 'R':
			return UtilDouble.valueOf(value);
		case 'S':
			return value;
		case 'D':
			return UtilDate.valueOf(value);
		default:
			throw new TPRMTesterException(String.format(
					"TypeValuePair.getTypedValue: unexpected type string '%s'",
					typeStr));
		}
	}
	
	public static Object[] getTypedValues(
		Object[] typeValuePairs) throws TPRMTesterException 
	{
		if(typeValuePairs.length%2!=0)
			throw new TPRMTesterException(
				"TypeValuePair.getTypedValues: typed value pair array must contain "+
				"alternating pairs of type-string and values, e.g. "+
				"[\"S\", \"foo\", \"R\", 0.523, \"R\", \"3.14\", \"D\", \"T+1\", \"I\", 5]");
		int np=typeValuePairs.length/2;
		Object[] res=new Object[np];
		// The result has one entry per pair: ["S","foo","R","3.14","I",5] becomes ["foo", 3.14,
		// 5].
		for(int i=0; i<np; ++i)
		{
			String typeStr=typeValuePairs[i*2].toString();
			 res[i]=getTypedValue(typeStr, typeValuePairs[i*2+1]);
		}
		return res;
	}	
}
