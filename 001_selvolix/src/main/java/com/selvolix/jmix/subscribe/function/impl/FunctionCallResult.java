/*
 * Holds the outcome of one function call for result listeners. A reply supply is parsed once, at
 * construction, by a SupplyParser built from the given result and parameter parsers. The return
 * code and message come from that parse, and the typed getters, index getters, size and iteration
 * all delegate to it. An error reply instead stores the code and text it is given and builds no
 * parser. Single date and time getters convert the parser's integer here, while the list getters
 * take the parser's dates as they are.
 */
package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.core.MkvSupplyHolder;
import com.selvolix.jmix.subscribe.function.IFunctionCallParametersParser;
import com.selvolix.jmix.subscribe.function.IFunctionCallResult;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultParser;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.mkv_wrappers.impl.MkvFunctionImpl;
import com.selvolix.mkv_wrappers.util.Pair;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class represent the implementation of the IFunctionCallResult.
 * This is the integral class that include the result and the error 
 * message and code.
 *
 */
public class FunctionCallResult extends MkvSupplyHolder implements IFunctionCallResult {
	private final IMkvFunction function;
	private final String caller;
	/**
	 * Assigned only by the reply constructor; the error constructor leaves it null, so the value
	 * getters, size and iterator have a parser to read only on results built from a reply supply.
	 */
	private ISupplyParser supplyParser; // NB: not final
	private final String errorMessage;
	private final Integer errorCode;
	private final Object userData;

	public FunctionCallResult(final MkvFunctionCallEvent event, final MkvSupply supply, final IFunctionCallResultParser parser, final Object userData) {
		this(event, supply, parser, new DefaultFunctionCallParametersParser(), userData);
	}

	public FunctionCallResult(final MkvFunctionCallEvent event, final MkvSupply supply, final IFunctionCallResultParser parser, final IFunctionCallParametersParser paramParser, final Object userData) {
		super(supply);
		// Both constructors copy the function and caller from the event, so error results still
		// identify the call.
		function = new MkvFunctionImpl(event.getFunction());
		caller = event.getCaller();
		// Must run before the next two lines, which read the code and message from the finished
		// parse.
		this.supplyParser = parseSupply(supply, parser, paramParser);
		this.errorCode = this.supplyParser.getReturnCode();
		this.errorMessage = this.supplyParser.getReturnMessage();
		this.userData = userData;
	}

	/**
	 * Builds no SupplyParser and calls the superclass's no-argument constructor implicitly, so no
	 * supply is held.
	 */
	public FunctionCallResult(final MkvFunctionCallEvent event, final int errorCode, final String errorMessage, final Object userData) {
		function = new MkvFunctionImpl(event.getFunction());
		caller = event.getCaller();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.userData = userData;
	}

	
	private SupplyParser parseSupply(final MkvSupply result, 
    		final IFunctionCallResultParser parser, 
    		final IFunctionCallParametersParser paramParser) {
    	SupplyParser sp = new SupplyParser (result,parser,paramParser);
    	sp.parse();
    	return sp;

    }

    @Override
	public IMkvFunction getFunction() {
		return function;
	}

	@Override
	public String getCaller() {
		return caller;
	}

	@Override
	public boolean isError() {
		// Any non-zero code counts as an error; 0 means success.
		if (errorCode != 0)
			return true;
		else
			return false;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public Integer getErrorCode() {
		return errorCode;
	}

	@Override
	public String getResultAsString(String paramName) {
		return supplyParser.getResultValueAsString(paramName);
	}
	
	@Override
	public Double getResultAsDouble(String paramName) {
		return supplyParser.getResultValueAsDouble(paramName);
	}

	@Override
	public Integer getResultAsInteger(String paramName) {
		return supplyParser.getResultValueAsInteger(paramName);
	}

	@Override
	public Date getResultAsDate(String paramName) {
		// The flag picks the date or time conversion in getResultAsMkvDate; getResultAsTime passes
		// true.
		return getResultAsMkvDate(paramName, false);
	}

	@Override
	public Date getResultAsTime(String paramName) {
		return getResultAsMkvDate(paramName, true);
	}

	@Override
	public List<Integer> getResultAsIntegerList(String paramName) {
		return supplyParser.getResultValueAsIntegerList(paramName);
	}

	@Override
	public List<String> getResultAsStringList(String paramName) {
		return supplyParser.getResultValueAsStringList(paramName);
	}
	
	@Override
	public List<Double> getResultAsDoubleList(String paramName) {
		return supplyParser.getResultValueAsDoubleList(paramName);
	}

	@Override
	public List<Date> getResultAsDateList(String paramName) {
		// Unlike getResultAsDate, the conversion for lists is left to the parser.
		return supplyParser.getResultValueAsDateList(paramName);
	}

	@Override
	public List<Date> getResultAsTimeList(String paramName) {
		return supplyParser.getResultValueAsTimeList(paramName);
	}
	
    /**
     * Returns null when the parser has no integer for the name. Otherwise it fills a new Date from
     * the integer through setMkvTime for a time, setMkvDate for a date.
     */
    private Date getResultAsMkvDate(String paramName, boolean time) {
    	Integer intResult = supplyParser.getResultValueAsInteger(paramName);
    	if (intResult == null)
    		return null;
    	
    	Date dt = new Date();
    	if (time)
    		MkvSupplyUtils.setMkvTime(dt, intResult);
    	else
    		MkvSupplyUtils.setMkvDate(dt, intResult);
    	return dt;
    }

	@Override
	public Object getUserData() {
		return userData;
	}

	@Override
	public String getString(int parameterIndex) throws MkvException {
		// Index access goes through the parser, not through the supply held by the superclass.
		return supplyParser.getString(parameterIndex);
	}

	@Override
	public Double getDouble(int parameterIndex) throws MkvException {
		return supplyParser.getDouble(parameterIndex);
	}

	@Override
	public Integer getInteger(int parameterIndex) throws MkvException {
		return supplyParser.getInteger(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex) throws MkvException {
		return supplyParser.getObject(parameterIndex);
	}


	@Override
	public int size() {
		return supplyParser.size();
	}

	@Override
	public Iterator<Pair<String, Object>> iterator() {
		return supplyParser.iterator();
	}

	

}
