/*
 * Package-private, so only classes of this package, such as SupplyParser, implement or use it;
 * named and positional getters read the same result parameters.
 */
package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.util.Pair;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Parsed function reply: return code and message, and the result parameters by name or by
 * 0-based position.
 */
interface ISupplyParser {

	int getReturnCode();

	String getReturnMessage();

	String getResultValueAsString(String name);

	Double getResultValueAsDouble(String name);

	Integer getResultValueAsInteger(String name);

	List<String> getResultValueAsStringList(String name);

	List<Integer> getResultValueAsIntegerList(String name);

	List<Double> getResultValueAsDoubleList(String name);

	List<Date> getResultValueAsDateList(String name);

	List<Date> getResultValueAsTimeList(String name);

	/**
	 * Positional getters declare MkvException; SupplyParser's overrides drop the clause and signal
	 * a bad index with IndexOutOfBoundsException from its list.
	 */
	String getString(int index) throws MkvException;

	Double getDouble(int index) throws MkvException;

	Integer getInteger(int index) throws MkvException;

	Object getObject(int index) throws MkvException;

	int size();

	Iterator<Pair<String, Object>> iterator();
}
