/*
 * Reads one function reply supply into an ordered name-to-value map and a positional list, which
 * all the ISupplyParser getters then serve. parse() must run once after construction: the header
 * goes to the IFunctionCallResultParser for code and message, and the remaining fields go to the
 * IFunctionCallParametersParser. Before parse(), the getters see code -1, a null message and no
 * parameters.
 */
package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.subscribe.function.IFunctionCallParametersParser;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultParser;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv_wrappers.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a function reply: field 0 is the "code:message" header, the following fields are the
 * result parameters. A supply that cannot be read gives code -1 and no parameters.
 */
class SupplyParser implements ISupplyParser {

	private final MkvSupply supply;
	private final IFunctionCallResultParser resultParser;
	private final IFunctionCallParametersParser paramParser;
	/**
	 * -1 is also what DefaultFunctionCallResultParser returns for a code that is not a number, so
	 * an unparsed reply and a bad header give the same code.
	 */
	private int returnCode = -1;
	private String returnMessage;
	private Map<String, Object> params = new LinkedHashMap<String, Object>();
	/**
	 * Positions follow the named parameters, not raw fields. With
	 * DefaultFunctionCallParametersParser, the fields "0:OK", "qty", 5, then an ARRAY header for
	 * px with count 2 and values 1.5 and 2.5, give qty=5 and px=[1.5, 2.5]. So size() is 2 and
	 * position 1 holds the list.
	 */
	private List<Object> values = new ArrayList<Object>();

	SupplyParser(final MkvSupply supply, final IFunctionCallResultParser resultParser, final IFunctionCallParametersParser paramParser) {
		this.supply = supply;
		this.resultParser = resultParser;
		this.paramParser = paramParser;
	}

	/**
	 * Package-private and absent from ISupplyParser, so the code that builds a SupplyParser must
	 * call this before handing it out; a second call reads the supply again and replaces the
	 * results.
	 */
	void parse() {
		try {
			final int first = supply.firstIndex();
			final String header = supply.getString(first);
			final List<Object> rest = new ArrayList<Object>();
			// Stops once nextIndex gives a negative index; every field after the header is
			// collected before any parsing.
			for (int i = supply.nextIndex(first); i >= 0; i = supply.nextIndex(i))
				rest.add(supply.getObject(i));
			// Code and message are set only after every field has been read, so a supply that
			// fails partway leaves code -1 and no parameters.
			returnCode = resultParser.getReturnCode(header);
			returnMessage = resultParser.getReturnMessage(header);
			params = paramParser.parse(rest);
			values = new ArrayList<Object>(params.values());
		} catch (final MkvException e) {
			returnMessage = e.getMessage();
		}
	}

	@Override
	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public String getReturnMessage() {
		return returnMessage;
	}

	@Override
	public String getResultValueAsString(final String name) {
		// A missing name gives null; a value of another type throws ClassCastException.
		return (String) params.get(name);
	}

	@Override
	public Double getResultValueAsDouble(final String name) {
		return (Double) params.get(name);
	}

	@Override
	public Integer getResultValueAsInteger(final String name) {
		return (Integer) params.get(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getResultValueAsStringList(final String name) {
		return (List<String>) params.get(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Integer> getResultValueAsIntegerList(final String name) {
		return (List<Integer>) params.get(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Double> getResultValueAsDoubleList(final String name) {
		return (List<Double>) params.get(name);
	}

	@Override
	public List<Date> getResultValueAsDateList(final String name) {
		return toDates(name, false);
	}

	@Override
	public List<Date> getResultValueAsTimeList(final String name) {
		return toDates(name, true);
	}

	/**
	 * Dates and times travel as Mkv ints (yyyymmdd, hhmmss); null when the name is absent.
	 */
	private List<Date> toDates(final String name, final boolean time) {
		// Elements must be Integers; a list of other values fails with ClassCastException when the
		// loop reads them.
		final List<Integer> ints = getResultValueAsIntegerList(name);
		if (ints == null)
			return null;
		final List<Date> dates = new ArrayList<Date>(ints.size());
		for (final Integer v : ints) {
			final Date d = new Date();
			if (time)
				MkvSupplyUtils.setMkvTime(d, v);
			else
				MkvSupplyUtils.setMkvDate(d, v);
			dates.add(d);
		}
		return dates;
	}

	/**
	 * An index outside 0 to size()-1 throws IndexOutOfBoundsException from the list.
	 */
	@Override
	public String getString(final int index) {
		return (String) values.get(index);
	}

	@Override
	public Double getDouble(final int index) {
		return (Double) values.get(index);
	}

	@Override
	public Integer getInteger(final int index) {
		return (Integer) values.get(index);
	}

	@Override
	public Object getObject(final int index) {
		return values.get(index);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public Iterator<Pair<String, Object>> iterator() {
		// Pairs are built into a new list, so remove() on the returned iterator leaves the
		// parameters unchanged.
		final List<Pair<String, Object>> pairs = new ArrayList<Pair<String, Object>>(params.size());
		for (final Map.Entry<String, Object> e : params.entrySet())
			pairs.add(new Pair<String, Object>(e.getKey(), e.getValue()));
		return pairs.iterator();
	}
}
