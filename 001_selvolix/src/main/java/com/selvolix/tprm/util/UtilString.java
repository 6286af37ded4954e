package com.selvolix.tprm.util;

public class UtilString
{
	/**
	 * Appends the elements separated by ", "; a null array appends nothing.
	 */
	public static void appendArrayAsCommaSeparatedStrings(Object[] array, StringBuilder sb)
	{
		if(array == null) return;
		for(int i=0; i < array.length; i++) {
			if(i > 0) sb.append(", ");
			sb.append(array[i]);
		}
	}
}
