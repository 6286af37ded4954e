package com.selvolix.robotframework.iontesterbot.application;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.mkv_wrappers.impl.MkvFunctionImpl;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Outcome of a function call. An error callback gives a code and message with no supply. A result
 * callback gives a supply whose field 0 holds "code:message" and whose fields 1 to lastIndex hold
 * the extra results.
 */
public class IontesterResult {

    /**
     * dumpResultParseOK prints values only for INTEGER, REAL and STRING.
     */
    public enum EXTRA_RESULT_TYPE {
	INTEGER, DATE, TIME, REAL, STRING,
    };

    /**
     * True only when the first token of field 0 was not an integer.
     */
    public boolean is_caughtFormatException() {
	return _caughtFormatException;
    }

    // general purpose status:
    private int _resultCode;
    private String _resultMsg;

    // array of results:
    private MkvSupply _mkvSupplyResult;

    // The result contains _caughtFormatException=true if the result did not
    // respect the iontester
    // standard (0:msg, 1:[value1]... )
    // the _mkvSupplyResult has been populated somehow, trying to minimize the
    // data loss with best guess
    private boolean _caughtFormatException;

    /**
     * The byte code is widened to int. With no supply, getExtraResultNumber is 0 and errorCode
     * equals _resultCode.
     */
    IontesterResult(MkvFunctionCallEvent event, byte resultCode,
	    String resultMsg, Object userData) {
	_resultCode = resultCode;
	_resultMsg = resultMsg;
	_mkvSupplyResult = null;
	_caughtFormatException = false;

	/* cache the argument as atomic variables */

	this.function = new MkvFunctionImpl(event.getFunction());
	this.caller = event.getCaller();
	this.errorCode = resultCode;
	this.errorMessage = resultMsg;
	this.userData = userData;
    }

    IontesterResult(MkvFunctionCallEvent event, MkvSupply mkvSupplyResult,
	    Object userData) {

	// These defaults remain if reading field 0 throws MkvException. The supply is still stored and
	// the format flag stays false.
	_resultCode = -1;
	_resultMsg = "Exception raised";
	_mkvSupplyResult = null;
	try {
	    /* extract _resultCode and _resultMsg and set up _mkvSupplyResult */
	    String resultStr = mkvSupplyResult.getString(0);
	    StringTokenizer tokenizer = new StringTokenizer(resultStr, ":");
	    String resultMsg = "Wrong errormessage format";
	    String codeToken = "";
	    int resultCode = -1;

	    // An empty field 0 yields no tokens, leaving code -1 and "Wrong errormessage format". A
	    // bare "0" gives code 0 with that same message.
	    if (tokenizer.hasMoreTokens()) {
		try {
		    codeToken = tokenizer.nextToken();
		    resultCode = Integer.parseInt(codeToken);
		}
		/*
		 * ? Iontester should always return one of possible one: 0
		 * (success) e -1 (specific error) & LIBRARY dev should support
		 * these cases?
		 */
		catch (Exception e) {
		    // A non-numeric first token makes the whole of field 0 the message and leaves the code
		    // at -1.
		    resultMsg = resultStr;
		    _caughtFormatException = true;
		}
	    }
	    if (!_caughtFormatException && tokenizer.hasMoreTokens()) {
		// Everything after the first ':' is kept, so "-1:bad:x" gives the message "bad:x".
		resultMsg = resultStr.substring(codeToken.length() + 1);
	    }

	    // set parsing results
	    _resultCode = resultCode;
	    _resultMsg = resultMsg;
	} catch (MkvException e) {
	    e.printStackTrace();
	}
	_mkvSupplyResult = mkvSupplyResult;

	/* cache the argument as atomic variables */
	this.function = new MkvFunctionImpl(event.getFunction());
	this.caller = event.getCaller();
	// errorCode and errorMessage mirror the parsed values, so isError is always the opposite of
	// isSuccessfull.
	this.errorCode = _resultCode;
	this.errorMessage = _resultMsg;
	this.userData = userData;
    }

    /**
     * No supply prints code and message only. An unparsed status dumps every raw field. Otherwise
     * only the extra results are printed.
     */
    public void dumpResult() throws Exception {
	if (_mkvSupplyResult == null) {
	    System.out.println("IonTester Result: {" + _resultCode + ":"
		    + _resultMsg);
	} else if (_caughtFormatException) {
	    dumpResultParseException();
	} else {
	    dumpResultParseOK();
	}
    }

    /* RESULT GETTERS */
    public boolean isSuccessfull() {
	// Only code 0 counts as success; any other value, including the -1 default, is a failure.
	if (_resultCode == 0) {
	    return true;
	}
	return false;
    }

    public int get_resultCode() {
	return _resultCode;
    }

    public String get_resultMsg() {
	return _resultMsg;
    }

    public int getExtraResultNumber() {
	if (_mkvSupplyResult == null)
	    return 0;

	// Field 0 holds the status, so the extras are fields 1 to lastIndex; for example, fields 0 to
	// 3 give 3 extras.
	return _mkvSupplyResult.lastIndex();
    }

    /**
     * 
     * @param arg
     *            0-based index of the extra result
     * @throws Exception
     */
    public EXTRA_RESULT_TYPE getExtraResultType(int arg) throws Exception {
    	
    	/* add to mkv field index */
    	arg++;
    	
	// A 0-based arg is shifted to a field index, so valid args are 0 to lastIndex-1. This needs a
	// supply; on an error result the field is null and this throws NullPointerException.
	if ((arg < 1) || (arg > _mkvSupplyResult.lastIndex())) {
	    throw new IndexOutOfBoundsException();
	}

	try {
	    if (_mkvSupplyResult.getType(arg) == MkvFieldType.INT)
		return EXTRA_RESULT_TYPE.INTEGER;

	    if (_mkvSupplyResult.getType(arg) == MkvFieldType.TIME)
		return EXTRA_RESULT_TYPE.TIME;

	    if (_mkvSupplyResult.getType(arg) == MkvFieldType.DATE)
		return EXTRA_RESULT_TYPE.DATE;

	    if (_mkvSupplyResult.getType(arg) == MkvFieldType.REAL)
		return EXTRA_RESULT_TYPE.REAL;

	    if (_mkvSupplyResult.getType(arg) == MkvFieldType.STR)
		return EXTRA_RESULT_TYPE.STRING;

	} catch (Exception e) {
	    throw e;
	}

	// Any field type not matched above is reported as STRING.
	return EXTRA_RESULT_TYPE.STRING;
    }

    public double getExtraResultDouble(int arg) throws Exception {
    	/* add to mkv field index */
    	arg++;
	// Same bounds as getExtraResultType; index 0 reads field 1.
	if ((arg < 1) || (arg > _mkvSupplyResult.lastIndex())) {
	    throw new IndexOutOfBoundsException();
	}	
	return _mkvSupplyResult.getDouble(arg);
    }

    public int getExtraResultInt(int arg) throws Exception {
    	/* add to mkv field index */
    	arg++;
	if ((arg < 1) || (arg > _mkvSupplyResult.lastIndex())) {
	    throw new IndexOutOfBoundsException();
	}
	return _mkvSupplyResult.getInt(arg);
    }

    public String getExtraResultString(int arg) throws Exception {
    	/* add to mkv field index */
    	arg++;
	if ((arg < 1) || (arg > _mkvSupplyResult.lastIndex())) {

	    throw new IndexOutOfBoundsException();
	}
	return _mkvSupplyResult.getString(arg);
    }

    private void dumpResultParseOK() throws Exception {
	int i;
	int t_resultCode = get_resultCode();
	String t_resultMsg = get_resultMsg();
	System.out.println("Iontester Result " + t_resultCode + ":"
		+ t_resultMsg);

	// i is the 0-based extra index and is printed 1-based. TIME and DATE fall to default and print
	// an empty type and value.
	for (i = 0; i < getExtraResultNumber(); i++) {
	    System.out.println("i:" + i + " type:" + getExtraResultType(i));
	    String resultVal = "";
	    String resulType = "";
	    switch (getExtraResultType(i)) {
	    case INTEGER: {
		resultVal = "" + getExtraResultInt(i);
		resulType = "INTEGER";

		break;
	    }

	    case REAL: {
		resultVal = "" + getExtraResultDouble(i);
		resulType = "REAL";
		break;
	    }

	    case STRING: {
		resultVal = "" + getExtraResultString(i);
		resulType = "STRING";

		break;
	    }

	    default:
		break;
	    }

	    System.out
		    .println("Extra Result " + (i + 1) + " of "
			    + getExtraResultNumber() + " Type:{" + resulType
			    + "} Value {" + resultVal + "}");
	}

    }

    private void dumpResultParseException() throws Exception {
	int i;
	// Covers every raw field including field 0, because the status could not be parsed into code
	// and message.
	for (i = 0; i <= _mkvSupplyResult.lastIndex(); i++) {
	    System.out.println("i:" + i + " type:" + _mkvSupplyResult.getType(i));
	    String resultVal = "";
	    String resulType = "";

	    try {
		if (_mkvSupplyResult.getType(i) == MkvFieldType.INT) {
		    resulType = "INTEGER";
		    resultVal = "" + _mkvSupplyResult.getInt(i);

		}
		if (_mkvSupplyResult.getType(i) == MkvFieldType.TIME) {
		    resulType = "TIME";
		    // TIME and DATE values are printed as their raw int form.
		    resultVal = "" + _mkvSupplyResult.getInt(i);
		}

		if (_mkvSupplyResult.getType(i) == MkvFieldType.DATE) {
		    resulType = "DATE";
		    resultVal = "" + _mkvSupplyResult.getInt(i);
		}

		if (_mkvSupplyResult.getType(i) == MkvFieldType.REAL) {
		    resulType = "REAL";
		    resultVal = "" + _mkvSupplyResult.getDouble(i);

		}

		if (_mkvSupplyResult.getType(i) == MkvFieldType.STR) {
		    resulType = "STRING";
		    resultVal = "" + _mkvSupplyResult.getString(i);
		}

	    } catch (Exception e) {
		throw e;
	    }

	    System.out.println("(Exception) Result " + (i + 1) + " of "
		    + getExtraResultNumber() + " Type:{" + resulType
		    + "} Value {" + resultVal + "}");

	}
    }

    /**
     * The function definition.
     *
     */
    private final IMkvFunction function;

    /**
     * @return The function definition.
     */
    public IMkvFunction getFunction() {
	return function;
    }

    /**
     * The function caller name.
     *
     */
    private final String caller;

    /**
     * @return The function caller name.
     */
    public String getCaller() {
	return caller;
    }

    /**
     * true in case an error occurred.
     *
     */
    public boolean isError() {
	// Uses the same zero test as isSuccessfull, with the result reversed.
	return errorCode != 0;
    }

    /**
     * The current error code (0 if no error)
     *
     */
    private final int errorCode;

    /**
     * The current error message.
     *
     */
    private final String errorMessage;

    /**
     * @return The current error message.
     */
    public String getErrorMessage() {
	return errorMessage;
    }

    /**
     * @return The current error code (0 if no error)
     */
    public int getErrorCode() {
	return errorCode;
    }

    /**
     * UserData configured for this callback.
     *
     */
    private final Object userData;

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link String}
     */
    public String getResultAsString(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link Double}
     */
    public Double getResultAsDouble(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link Integer}
     */
    public Integer getResultAsInteger(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link Date}
     */
    public Date getResultAsDate(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link Date}
     */
    public Date getResultAsTime(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link List}
     */
    public List<Integer> getResultAsIntegerList(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link List}
     */
    public List<String> getResultAsStringList(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link List}
     */
    public List<Double> getResultAsDoubleList(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param paramName
     *            The parameter name.
     * @return {@link Date}
     */
    private Date getDateTime(final String paramName) {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @return The user data.
     */
    public Object getUserData() {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Get a {@link String} param.
     *
     * @param parameterIndex
     *            The 0-based parameter index to get.
     * @return {@link String}
     * @throws IndexOutOfBoundsException
     *             if the parameter does not exist.
     */

    public String getString(final int parameterIndex) throws Exception {
	// Index 0 is the first extra result (field 1), not the status field.
	return getExtraResultString(parameterIndex);
    }

    /**
     * Get a {@link Double} param.
     *
     * @param parameterIndex
     *            The 0-based parameter index to get.
     * @return {@link Double}
     * @throws IndexOutOfBoundsException
     *             if the parameter does not exist.
     */

    public Double getDouble(final int parameterIndex) throws Exception {
	return getExtraResultDouble(parameterIndex);
    }

    /**
     * Get a {@link Integer} param.
     *
     * @param parameterIndex
     *            The 0-based parameter index to get.
     * @return {@link Integer}
     * @throws IndexOutOfBoundsException
     *             if the parameter does not exist.
     */

    public Integer getInteger(final int parameterIndex) throws Exception {
	return getExtraResultInt(parameterIndex);
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param parameterIndex
     *            The 0-based parameter index to get.
     * @return {@link Object}
     */
  
    public Object getObject(final int parameterIndex) throws Exception {
	throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * @return The number of the function params.
     */
    public int size() {
	// Counts only the extra results; the status in field 0 is not included.
	return getExtraResultNumber();
    }

}
