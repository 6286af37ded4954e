/*
 * Appends var arguments without a name slot; IFunctionCallExt.getAnonymousSetter supplies it, and
 * each append returns the IFunctionCall so the chain goes on.
 */
package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.subscribe.function.IFunctionCall;

import java.util.Date;

/**
 * Var arguments appended without a name slot.
 */
public interface INonMetaVarParameters {

	IFunctionCall appendVarParameter(String value);

	IFunctionCall appendVarParameter(Integer value);

	IFunctionCall appendVarParameter(Double value);

	IFunctionCall appendVarParameter(Object value);

	IFunctionCall appendVarParameterDate(Date value);

	IFunctionCall appendVarParameterTime(Date value);
}
