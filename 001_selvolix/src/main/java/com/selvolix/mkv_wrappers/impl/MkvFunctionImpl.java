/*
 * Adapts a library MkvFunction to IMkvFunction by forwarding every call unchanged to the one
 * wrapped instance, which is its only state. MkvPublishManagerImpl creates one for each successful
 * function lookup. Argument metadata comes straight from the library, and call and callWithId pass
 * the supply and listener through, so library exceptions reach the caller as thrown.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvFunctionImpl implements IMkvFunction {
	private final MkvFunction function;

	/**
	 * There is no null check; a null function fails on the first forwarded call with
	 * NullPointerException.
	 */
	public MkvFunctionImpl(MkvFunction function) {
		this.function = function;
	}

	@Override
	public String getName() {
		return function.getName();
	}

	@Override
	public int getArgNum() {
		return function.getArgNum();
	}

	@Override
	public String getArgName(int index) {
		return function.getArgName(index);
	}

	@Override
	public MkvFieldType getArgType(int index) {
		return function.getArgType(index);
	}

	@Override
	public boolean isVarArg() {
		return function.isVarArg();
	}

	@Override
	public void call(MkvSupply supply, MkvFunctionCallListener listener)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
		function.call(supply, listener);
	}

	@Override
	public int callWithId(MkvSupply supply, MkvFunctionCallListener listener)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
		return function.callWithId(supply, listener);
	}
}
