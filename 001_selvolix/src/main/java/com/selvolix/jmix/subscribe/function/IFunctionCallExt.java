package com.selvolix.jmix.subscribe.function;

import com.selvolix.jmix.subscribe.function.impl.INonMetaVarParameters;

import java.util.Date;
import java.util.List;

/**
 * Adds date and time lists declared with their DATE and TIME types, and var arguments without a name.
 */
public interface IFunctionCallExt extends IFunctionCall {

	IFunctionCallExt appendDateListVarParameterAsIONDates(String parameterName, List<Date> value);

	IFunctionCallExt appendTimeListVarParameterAsIONTimes(String parameterName, List<Date> value);

	INonMetaVarParameters getAnonymousSetter();
}
