/*
 * Builds and sends one call to a published function. Callers fill named arguments and an ordered
 * list of variable arguments through chained setters. call() then looks the function up by its
 * "source_id" name, checks the named arguments against its signature, and packs the named values
 * in signature order followed by the variable ones into a supply. It sends that supply with a
 * FunctionCallListener, which gets the listener set by reference and the user data current at send
 * time. Arguments survive a call; subclasses can reset them with clearParameters and
 * clearVarParameters.
 */
package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.jmix.subscribe.function.IFunctionCall;
import com.selvolix.jmix.subscribe.function.IFunctionCallExt;
import com.selvolix.jmix.subscribe.function.IFunctionCallParametersParser;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultListener;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultParser;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv_wrappers.IMkv;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.mkv_wrappers.impl.MkvImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class represent the implementation of IFunctionCall.
 * It is able to call a Function described by the specified
 * IMkvFunction filling all the parameters (also variable
 * arguments ) and adding eventual listeners that will be 
 * notified when the result of the call comes in.
 * 
 */
public class FunctionCall implements IFunctionCallExt, INonMetaVarParameters {
	private final ILogger logger;
	/**
	 * Named arguments keyed by signature argument name; setting the same name again overwrites the
	 * earlier value.
	 */
	private final Map<String, Object> parameters;
	/**
	 * Variable arguments in send order. Named appends add a name then a value, list appends add a
	 * header then the elements, and anonymous appends add only the value.
	 */
	private final List<Object> varParameters;
	/**
	 * Copy-on-write set passed by reference to every FunctionCallListener that call() creates, so
	 * adds and removes also affect replies still pending, and iterating it during notification
	 * tolerates concurrent changes.
	 */
	private final Set<IFunctionCallResultListener> listeners;
	/**
	 * Read once per call() and handed to that call's listener, so changing it later does not
	 * affect replies to earlier calls.
	 */
	private Object userData;
	/**
	 * The "source_id" name built in the main constructor, used both to look up the function and as
	 * the value of getName().
	 */
	private final String functionName;
	private final IMkv mkv;
	private final IFunctionCallResultParser resultParser;
	private final IFunctionCallParametersParser paramParser;

	
	/**
	 * Splits the function's name at its first underscore into source and id, which the chained
	 * constructor joins again: "PRICE_Get" gives "PRICE" and "Get", then "PRICE_Get". With no
	 * underscore the source is empty and the id is the whole name, so "Get" becomes "_Get".
	 */
	@Deprecated
	public FunctionCall(final ILogger l, final IMkvFunction function) {
		this(function.getName().substring(0, function.getName().indexOf('_') == -1 ? 0 : function.getName().indexOf('_')), function.getName().substring(function.getName().indexOf('_') + 1), l);
	}

	/**
	 * Uses the default result parser, then chains down to the main constructor through an MkvImpl
	 * and a default parameters parser.
	 */
	public FunctionCall(final String source, final String id, final ILogger l) {
		this(source, id, new DefaultFunctionCallResultParser(), l);
	}

	public FunctionCall(final String source, final String id, final IFunctionCallResultParser parser, final ILogger l) {
		this(source, id, new MkvImpl(), parser, l);
	}

	public FunctionCall(final String source, final String id, final IFunctionCallResultParser parser, final IFunctionCallParametersParser paramParser, final ILogger l) {
		this(source, id, new MkvImpl(), parser, paramParser, l);
	}
	
	/**
	 * Lets subclasses inject the IMkv used for the function lookup in call().
	 */
	protected FunctionCall(final String source, final String id, final IMkv m, final IFunctionCallResultParser parser, final ILogger l) {
		this(source, id, m, parser, new DefaultFunctionCallParametersParser(), l);
	}
	
	protected FunctionCall(final String source, final String id, final IMkv m, final IFunctionCallResultParser parser, final IFunctionCallParametersParser paramParser, final ILogger l) {
		this.paramParser = paramParser;
		logger = l;
		// Source and id are joined with an underscore, e.g. "PRICE" and "Get" give "PRICE_Get".
		functionName = source.concat("_").concat(id);
		mkv = m;
		parameters = new HashMap<String, Object>();
		varParameters = new LinkedList<Object>();
		resultParser = parser;
		listeners = new CopyOnWriteArraySet<IFunctionCallResultListener>();
	}

	@Override
	public final void call() throws MkvException {
		try {
			// Check the Function exist
			final IMkvFunction function = mkv.getPublishManager().getMkvFunction(functionName);
			if (function == null)
				throw new MkvObjectNotAvailableException();

			// Check Number of Arguments
			validateArgCounts(function);

			// Check Mandatory parameters presence
			for(int i = 0; i < function.getArgNum(); i++) {
				// Every signature argument needs a named value of a matching type. Together with
				// validateArgCounts this rejects missing, surplus and misnamed named arguments
				// before anything is sent.
				checkArgPresent(function.getArgName(i));
				checkArgType(function.getArgName(i), function.getArgType(i));
			}
			// Construct the argument supply (CONST + VARARG)
			final List<Object> supplyArgList = new ArrayList<>();
			// The order matters: named values go first, in signature order, and variable slots
			// follow, which is the layout logInvocation relies on to label them.
			constructFunctionSupply(supplyArgList, function);
			constructVarArgFunctionSupply(supplyArgList);
			MkvSupply supply = MkvSupplyFactory.create(supplyArgList.toArray());

			// Make the REQUEST
			final MkvFunctionCallListener l = new FunctionCallListener(logger, listeners, resultParser, this.paramParser, userData);
			// The returned id ties this invocation's log entry to the reply entries, which print
			// the event's id.
			final int id = function.callWithId(supply, l);

			logInvocation(id, function, supply);
		} catch (final MkvException e) {
			// Any MkvException from lookup, validation or sending is logged at error priority and
			// rethrown unchanged to the caller.
			logger.low(TracePriority.ERROR).throwable(e).end();
			throw e;
		}
	}

	@Override
	public final IFunctionCall setParameter(final String parameterName, final String value) {
		parameters.put(parameterName, value);
		return this;
	}

	@Override
	public final IFunctionCall setParameter(final String parameterName, final Integer value) {
		parameters.put(parameterName, value);
		return this;
	}

	@Override
	public final IFunctionCall setParameter(final String parameterName, final Double value) {
		parameters.put(parameterName, value);
		return this;
	}

	@Override
	public final IFunctionCall setParameterDate(final String parameterName, final Date value) {
		// checkArgType requires Integer values for DATE and TIME arguments; this setter stores the
		// MkvSupplyUtils conversion, not the Date itself.
		parameters.put(parameterName, MkvSupplyUtils.getMkvDate(value));
		return this;
	}

	@Override
	public final IFunctionCall setParameterTime(final String parameterName, final Date value) {
		parameters.put(parameterName, MkvSupplyUtils.getMkvTime(value));
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final String parameterName, final String value) {
		// A named variable argument takes two slots, name then value, so n named pairs make 2n
		// entries; validateArgCounts counts slots, not pairs.
		varParameters.add(parameterName);
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final String parameterName, final Integer value) {
		varParameters.add(parameterName);
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final String parameterName, final Double value) {
		varParameters.add(parameterName);
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameterDate(final String parameterName, final Date value) {
		varParameters.add(parameterName);
		varParameters.add(MkvSupplyUtils.getMkvDate(value));
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameterTime(final String parameterName, final Date value) {
		varParameters.add(parameterName);
		varParameters.add(MkvSupplyUtils.getMkvTime(value));
		return this;
	}

	@Override
	public final IFunctionCall appendStringListVarParameter(final String parameterName, final List<String> value) {
		// Encodes an array as one header string "ARRAY.<name>.<size>.<type>" followed by each
		// element in its own slot. The list ["a","b"] under "ids" gives the header "ARRAY.ids.2."
		// plus the STR type's string form, then "a" and "b". An empty list adds only the header.
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.STR);
		for (String v: value)
			varParameters.add(v);
		return this;
	}

	@Override
	public final IFunctionCall appendIntegerListVarParameter(final String parameterName, final List<Integer> value) {
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.INT);
		for (Integer v: value)
			varParameters.add(v);
		return this;
	}

	@Override
	public final IFunctionCall appendDoubleListVarParameter(final String parameterName, final List<Double> value) {
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.REAL);
		for (Double v: value)
			varParameters.add(v);
		return this;
	}

	@Override
	public final IFunctionCall appendDateListVarParameter(final String parameterName, final List<Date> value) {
		// Date lists go out under an INT header, with each date converted by getMkvDate;
		// appendDateListVarParameterAsIONDates sends the same elements under a DATE header.
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.INT);
		for (Date v: value)
			varParameters.add(MkvSupplyUtils.getMkvDate(v));
		return this;
	}

	@Override
	public final IFunctionCall appendTimeListVarParameter(final String parameterName, final List<Date> value) {
		// Time lists go out under an INT header, with each value converted by getMkvTime;
		// appendTimeListVarParameterAsIONTimes uses a TIME header.
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.INT);
		for (Date v: value)
			varParameters.add(MkvSupplyUtils.getMkvTime(v));
		return this;
	}

	@Override
	public final IFunctionCallExt appendDateListVarParameterAsIONDates(String parameterName, List<Date> value) {
		// Same element conversion as appendDateListVarParameter, but the header names the DATE
		// field type.
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.DATE);
		for (Date v: value)
			varParameters.add(MkvSupplyUtils.getMkvDate(v));
		return this;
	}

	@Override
	public final IFunctionCallExt appendTimeListVarParameterAsIONTimes(String parameterName, List<Date> value) {
		varParameters.add("ARRAY." + parameterName + "." + value.size() + "." + MkvFieldType.TIME);
		for (Date v: value)
			varParameters.add(MkvSupplyUtils.getMkvTime(v));
		return this;
	}

	@Override
	public final void addListener(final IFunctionCallResultListener listener) {
		// A listener added after call() still receives that call's reply, because the set is
		// shared.
		listeners.add(listener);
	}

	@Override
	public final void removeListener(final IFunctionCallResultListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final void setUserData(final Object userdata) {
		// Takes effect only for calls made after it.
		this.userData = userdata;
	}

	@Override
	public final INonMetaVarParameters getAnonymousSetter() {
		// Returns this same object, so anonymous values land in the same variable list as named
		// ones and can be interleaved in any order.
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final String value) {
		// Anonymous values take a single slot with no name before them.
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final Integer value) {
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final Double value) {
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameterDate(final Date value) {
		varParameters.add(MkvSupplyUtils.getMkvDate(value));
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameterTime(final Date value) {
		varParameters.add(MkvSupplyUtils.getMkvTime(value));
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final Object value) {
		// Stored as given, with no conversion; call() type-checks only named arguments, never
		// variable slots.
		varParameters.add(value);
		return this;
	}

	@Override
	public final IFunctionCall setParameter(final String parameterName, final Object value) {
		// Untyped named value; checkArgType still rejects it at call time if its class does not
		// match a STR, REAL, INT, DATE or TIME argument.
		parameters.put(parameterName, value);
		return this;
	}

	@Override
	public final IFunctionCall appendVarParameter(final String parameterName, final Object value) {
		varParameters.add(parameterName);
		varParameters.add(value);
		return this;
	}

	///////////////////////////////////////////////////////////////////////////
	/////////       HELPER METHODS     ///////

	/**
	 * This method checks the number of argument supplied from the user
	 * to match the Function signature 
	 * @param function Function signature
	 * @throws MkvException if the counts are not match
	 */
	private void validateArgCounts(final IMkvFunction function) throws MkvException {
		final int functionNumOfMandatoryArg = function.getArgNum();
		final int userNumOfMandatoryArg = parameters.size();
		final int userNumOfVarArg = varParameters.size();

		// There are three rejections: more named values than declared arguments, any variable slot
		// for a non-vararg function, and variable slots while named values are short. A 2-argument
		// function given 1 named value and 2 variable slots fails the third test. Fewer named
		// values with no variable slots passes here and is caught later by checkArgPresent.
		if (userNumOfMandatoryArg > functionNumOfMandatoryArg) {
			throw new MkvException("Function was called with more parameters than required: {" + userNumOfMandatoryArg + "} instead of {" + functionNumOfMandatoryArg + "}");
		}
		
		if (!function.isVarArg() && userNumOfVarArg > 0) {
			throw new MkvException("Function does not support variable arguments but some variable arguments are provided.");
		}

		if (userNumOfMandatoryArg < functionNumOfMandatoryArg && userNumOfVarArg > 0) {
			throw new MkvException("Function was called with less parameter than required {" + userNumOfMandatoryArg + "} instead of {" + functionNumOfMandatoryArg + "}, and also some variable arguments were specified {" + userNumOfVarArg + "}");
		}
	}

	/**
	 * This method verify that a specified argument is present in 
	 * the user passed ones (CONST) 
	 * @param functionArgName name of the function argument
	 * @throws MkvException if the requested argument is not present
	 */
	private void checkArgPresent(final String functionArgName) throws MkvException {
		// Presence is checked by key, so a name mapped to null passes here and then fails
		// checkArgType for any of its five typed cases.
		if (!parameters.containsKey(functionArgName)) {
			throw new MkvException("Required parameter {" + functionArgName + "} not found");
		}
	}

	/**
	 * This method verify that a specified argument value
	 * matches the specified type (CONST) 
	 * @param functionArgName name of the function argument
	 * @param functionArgType type of the function argument
	 * @throws MkvException if the requested argument do not match 
	 */
	private void checkArgType(String functionArgName, MkvFieldType functionArgType) throws MkvException {
		final Object userArgValue = parameters.get(functionArgName);
		// DATE and TIME arguments are checked as Integer, not Date. Field types outside these five
		// pass unchecked, and a null value fails each check because instanceof is false for null.
		switch (functionArgType.intValue()) {
		case MkvFieldType.STR_code:
			if (!(userArgValue instanceof String))
				throw new MkvException("Function parameter {" + functionArgName + "} does not match server parameter type {String}");
			break;
		case MkvFieldType.REAL_code:
			if (!(userArgValue instanceof Double))
				throw new MkvException("Function parameter {" + functionArgName + "} does not match server parameter type {Double}");
			break;
		case MkvFieldType.INT_code:
			if (!(userArgValue instanceof Integer))
				throw new MkvException("Function parameter {" + functionArgName + "} does not match server parameter type {Integer}");
			break;
		case MkvFieldType.DATE_code:
			if (!(userArgValue instanceof Integer))
				throw new MkvException("Function parameter {" + functionArgName + "} does not match server parameter type {Date}");
			break;
		case MkvFieldType.TIME_code:
			if (!(userArgValue instanceof Integer))
				throw new MkvException("Function parameter {" + functionArgName + "} does not match server parameter type {Date}");
			break;
		default:
			break;
		}
	}

	/**
	 * This method adds the CONST parameters supplied by the user
	 * to the argument list in the same order of the function signature.
	 * @param supplyArgList the argument list to fill
	 * @param function the mkv function
	 */
	private void constructFunctionSupply(final List<Object> supplyArgList, final IMkvFunction function) {
		logger.high().action("Entering constructFunctionSupply()").end();

		for (int i = 0; i < function.getArgNum(); i++) {
			final String argName = function.getArgName(i);
			// A signature argument with no named value would add null here, but call() has already
			// rejected that case through checkArgPresent.
			final Object argValue = parameters.get(argName);
			supplyArgList.add(argValue);
		}

		logger.high().action("Exiting constructFunctionSupply()").end();
	}
	/**
	 * This method adds all the optional variable parameters
	 * supplied by the user to the argument list
	 * @param supplyArgList the argument list to fill
	 */
	private void constructVarArgFunctionSupply(final List<Object> supplyArgList) {
		logger.high().action("Entering constructVarArgFunctionSupply()").end();
		// Copies every slot as is, including names, array headers, anonymous values and list
		// elements.
		supplyArgList.addAll(varParameters);
		logger.high().action("Exiting constructVarArgFunctionSupply()").end();
	}

	/**
	 * This method output a Log String with all the interesting 
	 * informations about the invocation 
	 * @param id MkvFunctionCall ID of the request
	 * @param function function signature of the function
	 * @param supply supply data of the function
	 */
	private void logInvocation(int id, IMkvFunction function, MkvSupply supply) {
		// print function call data to debug log
		try {
			// Opens one log entry that the finally block closes, so the entry ends even when
			// reading the supply throws.
			logger.key("FunctionCall")
			.action("Invoking")
			.token("Event","-->")
			.token("Id",id)
			.token("Name",function.getName());
			
			StringBuilder params = new StringBuilder();
			int mandatoryArgNum = function.getArgNum();
			// The first loop walks supply indices below the argument count and labels them with
			// signature names. The second resumes where the first stopped and labels the rest
			// VarArg plus the offset past the named ones. With 2 named and 3 variable slots,
			// indices 0 and 1 appear under Params, and 2, 3 and 4 appear as VarArg0, VarArg1 and
			// VarArg2.
			int i = supply.firstIndex();
			for (; (i < mandatoryArgNum) && i >= 0; i = supply.nextIndex(i))
				params.append("{").append(function.getArgName(i)).append(' ').append(supply.getType(i)).append(' ').append(supply.getObject(i)).append("}");

			logger.token("Params",params.toString());
			// Reuses the builder for the variable part after the named part has been logged.
			params.setLength(0);
			for ( ; i >= 0; i = supply.nextIndex(i))
				params.append("{").append("VarArg").append(i - mandatoryArgNum).append(' ').append(supply.getType(i)).append(' ').append(supply.getObject(i)).append("}");
			
			logger.token("VarParameters",params);

		}
		catch (MkvException e) {
			// A failure while reading the supply is recorded inside the same entry instead of
			// propagating, so call() does not fail after the request has already been sent.
			logger.low(TracePriority.ERROR).throwable(e);
		}
		finally {
			logger.end();
		}
	}

	@Override
	public final String getName() {
		return functionName;
	}

	/**
	 * Named and variable arguments persist between calls; these let subclasses reset them before
	 * building another call.
	 */
	protected void clearParameters() {
		parameters.clear();
	}
	
	protected void clearVarParameters() {
		varParameters.clear();
	}

}
