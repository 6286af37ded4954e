/*
 * Receives the reply to one function call and logs it with the round trip in milliseconds from
 * construction to reply. It wraps the reply in a FunctionCallResult and passes it to each listener
 * in the set it shares with the FunctionCall that created it. A failure reply carries an error
 * code and text. A success reply carries a supply whose first field is logged as a "code:message"
 * status and whose later fields are logged as results.
 */
package com.selvolix.jmix.subscribe.function.impl;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.jmix.subscribe.function.IFunctionCallParametersParser;
import com.selvolix.jmix.subscribe.function.IFunctionCallResult;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultListener;
import com.selvolix.jmix.subscribe.function.IFunctionCallResultParser;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class implement the Mkv listener for the calls and includes 
 * each registered class that will perform the job.
 *
 */
class FunctionCallListener implements MkvFunctionCallListener {


	private final ILogger logger;
	private final Set<IFunctionCallResultListener> listeners;
	/**
	 * Taken at construction, which call() does right before sending, and subtracted from endTime
	 * to give the logged round trip.
	 */
	private final long startTime;
	/**
	 * Set first in each reply handler, so the round trip excludes logging, result parsing and
	 * listener notification.
	 */
	private long endTime;
	private final Object userData;
	private final IFunctionCallResultParser resultParser;
	private final IFunctionCallParametersParser paramParser;

	public FunctionCallListener(final ILogger l, final Set<IFunctionCallResultListener> listener, final IFunctionCallResultParser parser, final Object data) {
		this(l, listener, parser, new DefaultFunctionCallParametersParser(), data);
	}

	public FunctionCallListener(final ILogger l, final Set<IFunctionCallResultListener> listener, final IFunctionCallResultParser parser, final IFunctionCallParametersParser paramParser, final Object data) {
		logger = l;
		listeners = listener;
		this.paramParser = paramParser;
		userData = data;
		this.resultParser = parser;
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onError(MkvFunctionCallEvent event, byte errcode, String error) {
		endTime = System.currentTimeMillis();
		logFailureReply(event, errcode, error);

		// The byte code widens to the int constructor; one result object is built and shared by
		// every listener.
		final IFunctionCallResult funEvent = new FunctionCallResult(event, errcode, error, userData);
		for (final IFunctionCallResultListener l: listeners)
			l.onError(funEvent);
	}

	@Override
	public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
		endTime = System.currentTimeMillis();
		logSuccessReply(event, result);

		// Parsing happens in the result's constructor, before any listener runs.
		final IFunctionCallResult funEvent = new FunctionCallResult(event, result, resultParser, paramParser, userData);
		for (final IFunctionCallResultListener l: listeners)
			l.onResult(funEvent);
	}

	//////////////////
	///// HELPERS
	//////////////////
	private void logSuccessReply(MkvFunctionCallEvent event, MkvSupply result) {
		// print function result data to debug log
		try {
			logger.key("FunctionCall")
			.action("Success Reply")
			.token("Event","<--")
			.token("Id",event.getId())
			.token("Name",event.getFunction().getName());

			// Field 0 is split at its first colon: "0:OK" logs Error "0" and ErrorStr "OK". With
			// no colon, the whole text becomes Error and ErrorStr is empty.
			final String resultHeader = result.getObject(0).toString();
			logger.token("Error",StringUtils.substringBefore(resultHeader,":"))
			.token("ErrorStr",StringUtils.substringAfter(resultHeader,":"));

			final StringBuilder paramsStr = new StringBuilder();
			int i = result.firstIndex();
			// Skips field 0 and labels each remaining field with its own supply index rather than
			// a count from zero.
			for ( i = result.nextIndex(i); i >= 0; i = result.nextIndex(i))
				paramsStr.append("{").append("Arg").append(i).append(' ').append(result.getType(i)).append(' ').append(result.getObject(i)).append("}");
			logger.token("Params",paramsStr);

			logger.token("RoundTrip",(endTime-startTime)+" msec");
		}
		catch (final MkvException e) {
			logger.low(TracePriority.ERROR).throwable(e);
		}
		finally {
			logger.end();
		}

	}

	private void logFailureReply(MkvFunctionCallEvent event, byte errcode, String error) {
		logger.key("FunctionCall")
		.action("Failure Reply")
		.token("Event","<--")
		.token("Id", event.getId())
		.token("Name", event.getFunction().getName())
		.token("Error", errcode)
		.token("ErrorStr", error)
		// RoundTrip Message Time
		.token("RoundTrip",(endTime-startTime)+" msec")
		.end();	
	}
}
