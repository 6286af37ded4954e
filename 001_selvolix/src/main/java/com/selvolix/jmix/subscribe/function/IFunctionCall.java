/*
 * Builds a call to a published function step by step: each setter and append returns an
 * IFunctionCall, so steps chain, and call() sends it, declaring only MkvException. Named setters
 * fill a parameter by name, while append methods add variable arguments, with separate Date forms
 * for date and time and list forms for whole lists. Listeners added here implement
 * IFunctionCallResultListener, whose onResult takes a reply and onError a failed call.
 */
package com.selvolix.jmix.subscribe.function;

import com.selvolix.mkv.exceptions.MkvException;

import java.util.Date;
import java.util.List;

/**
 * Call of the function "source_id" with named parameters and variable arguments.
 */
public interface IFunctionCall {

	void call() throws MkvException;

	String getName();

	IFunctionCall setParameter(String parameterName, String value);

	IFunctionCall setParameter(String parameterName, Integer value);

	IFunctionCall setParameter(String parameterName, Double value);

	/**
	 * Java picks an overload by static type, so a String held in an Object variable lands here
	 * rather than in the String form.
	 */
	IFunctionCall setParameter(String parameterName, Object value);

	IFunctionCall setParameterDate(String parameterName, Date value);

	IFunctionCall setParameterTime(String parameterName, Date value);

	IFunctionCall appendVarParameter(String parameterName, String value);

	IFunctionCall appendVarParameter(String parameterName, Integer value);

	IFunctionCall appendVarParameter(String parameterName, Double value);

	IFunctionCall appendVarParameter(String parameterName, Object value);

	IFunctionCall appendVarParameterDate(String parameterName, Date value);

	IFunctionCall appendVarParameterTime(String parameterName, Date value);

	IFunctionCall appendStringListVarParameter(String parameterName, List<String> value);

	IFunctionCall appendIntegerListVarParameter(String parameterName, List<Integer> value);

	IFunctionCall appendDoubleListVarParameter(String parameterName, List<Double> value);

	IFunctionCall appendDateListVarParameter(String parameterName, List<Date> value);

	IFunctionCall appendTimeListVarParameter(String parameterName, List<Date> value);

	void addListener(IFunctionCallResultListener listener);

	void removeListener(IFunctionCallResultListener listener);

	void setUserData(Object userdata);
}
