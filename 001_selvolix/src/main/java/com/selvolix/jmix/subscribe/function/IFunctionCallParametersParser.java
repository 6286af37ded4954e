package com.selvolix.jmix.subscribe.function;

import java.util.List;
import java.util.Map;

/**
 * Turns the values following the reply header into named parameters, in reply order.
 */
public interface IFunctionCallParametersParser {

	Map<String, Object> parse(List<Object> values);
}
