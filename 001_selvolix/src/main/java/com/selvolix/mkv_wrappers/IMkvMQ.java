/*
 * Contract for a message-queue handle. Callers put actions, supplies or user-action strings, can
 * set an error and flush, and end the queue with close(int) or destroy. The queue's conf, type and
 * name are readable.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvMQClosedException;
import com.selvolix.mkv.exceptions.MkvMQFullException;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvMQ {
	void destroy();

	void put(MkvMQAction action) throws MkvException;

	void put(MkvSupply supply) throws MkvException;

	void put(MkvSupply supply, String userAction) throws MkvException;

	/**
	 * Only this overload and putUserAction declare the closed, full and invalid-supply exceptions
	 * separately, letting callers catch those cases by type; the other put overloads declare only
	 * MkvException.
	 */
	void put(MkvSupply supply, String userAction, MkvMQAction action)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException;

	void setError(String error) throws MkvException;

	void flush() throws MkvException;

	void close(int code);

	MkvMQConf getConf();

	String getType();

	String getName();

	void putUserAction(String str) throws MkvMQClosedException,
			MkvMQFullException, MkvInvalidSupplyException, MkvException;
}
