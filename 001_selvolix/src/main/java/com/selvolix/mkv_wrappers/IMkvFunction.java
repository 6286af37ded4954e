/*
 * Describes a published function: its argument names and types are read by index alongside
 * getArgNum and a var-arg flag, and it is called with an MkvSupply and an MkvFunctionCallListener.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvFunction {
	String getName();

	int getArgNum();

	String getArgName(int index);

	MkvFieldType getArgType(int index);

	boolean isVarArg();

	void call(MkvSupply supply, MkvFunctionCallListener listener)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException;

	/**
	 * Takes the same inputs as call, but returns an int from the library.
	 */
	int callWithId(MkvSupply supply, MkvFunctionCallListener listener)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException;
}
