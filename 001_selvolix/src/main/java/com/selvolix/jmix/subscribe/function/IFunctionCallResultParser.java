package com.selvolix.jmix.subscribe.function;

/**
 * Reads the return code and message from the header of a function reply (field 0, "code:message").
 */
public interface IFunctionCallResultParser {

	int getReturnCode(String header);

	String getReturnMessage(String header);
}
