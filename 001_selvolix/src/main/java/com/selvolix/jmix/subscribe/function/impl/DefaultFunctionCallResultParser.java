package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.subscribe.function.IFunctionCallResultParser;

import org.apache.commons.lang.StringUtils;

/**
 * Splits the header at the first ':' as FunctionCallListener logs it: "0:OK" gives code 0 and
 * message "OK". A code that is not a number gives -1.
 */
public class DefaultFunctionCallResultParser implements IFunctionCallResultParser {

	@Override
	public int getReturnCode(final String header) {
		try {
			return Integer.parseInt(StringUtils.substringBefore(header, ":").trim());
		} catch (final NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getReturnMessage(final String header) {
		return StringUtils.substringAfter(header, ":");
	}
}
