package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.subscribe.function.IFunctionCallParametersParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the values as FunctionCall writes its var arguments: a name followed by its value, or a
 * header "ARRAY.name.count.TYPE" followed by count values, which become one List.
 */
public class DefaultFunctionCallParametersParser implements IFunctionCallParametersParser {

	private static final String ARRAY = "ARRAY.";

	@Override
	public Map<String, Object> parse(final List<Object> values) {
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		final Iterator<Object> it = values.iterator();
		while (it.hasNext()) {
			final String name = String.valueOf(it.next());
			if (name.startsWith(ARRAY)) {
				// The name may itself hold dots, so count and type are taken from the end.
				final int typeDot = name.lastIndexOf('.');
				final int countDot = name.lastIndexOf('.', typeDot - 1);
				final int count = Integer.parseInt(name.substring(countDot + 1, typeDot));
				final List<Object> list = new ArrayList<Object>(count);
				for (int i = 0; i < count && it.hasNext(); i++)
					list.add(it.next());
				params.put(name.substring(ARRAY.length(), countDot), list);
			} else
				params.put(name, it.hasNext() ? it.next() : null);
		}
		return params;
	}
}
