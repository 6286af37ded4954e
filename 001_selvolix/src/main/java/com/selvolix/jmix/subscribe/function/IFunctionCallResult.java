/*
 * Gives the outcome of one function call: isError with its code and message, the caller, the
 * IMkvFunction called and user data. Result parameters are read by name through typed getters, by
 * position, or as name/value Pairs through iteration.
 */
package com.selvolix.jmix.subscribe.function;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.mkv_wrappers.util.Pair;

import java.util.Date;
import java.util.List;

/**
 * Outcome of a function call: error code and message, and the named result parameters.
 */
public interface IFunctionCallResult extends Iterable<Pair<String, Object>> {

	IMkvFunction getFunction();

	String getCaller();

	boolean isError();

	String getErrorMessage();

	Integer getErrorCode();

	String getResultAsString(String paramName);

	Double getResultAsDouble(String paramName);

	Integer getResultAsInteger(String paramName);

	Date getResultAsDate(String paramName);

	Date getResultAsTime(String paramName);

	List<Integer> getResultAsIntegerList(String paramName);

	List<String> getResultAsStringList(String paramName);

	List<Double> getResultAsDoubleList(String paramName);

	List<Date> getResultAsDateList(String paramName);

	List<Date> getResultAsTimeList(String paramName);

	Object getUserData();

	/**
	 * Positional getters declare MkvException, unlike the named getters.
	 */
	String getString(int parameterIndex) throws MkvException;

	Double getDouble(int parameterIndex) throws MkvException;

	Integer getInteger(int parameterIndex) throws MkvException;

	Object getObject(int parameterIndex) throws MkvException;

	int size();
}
