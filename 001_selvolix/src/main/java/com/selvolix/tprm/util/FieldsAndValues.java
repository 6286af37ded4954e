/*
 * Splits an array of alternating name and value entries into two parallel arrays, so entry k of
 * getFieldNames pairs with entry k of getValues.
 */
package com.selvolix.tprm.util;

public class FieldsAndValues
{
	private final String[] fieldNames;
	private final Object[] values;
	public FieldsAndValues(Object [] alternatingFieldsAndValues) {
		int n = alternatingFieldsAndValues.length;
		values = new Object[n/2];
		fieldNames = new String[n/2];
		// An odd-length input makes the last i+1 read fall past the end and throw.
		for(int i = 0; i < n; i+=2) {
			fieldNames[i/2] = alternatingFieldsAndValues[i].toString();
			values[i/2] = alternatingFieldsAndValues[i+1];
		}
	}
	public String[] getFieldNames() {
		return fieldNames;
	}
	public Object[] getValues() {
		return values;
	}
	public int getCount() {
		return this.fieldNames.length;
	}
}
