/*
 * Exposes a function call's target function, id, caller, caller info and argument supply. The
 * handler answers either with a result supply or with an error code and message, and either call
 * can throw MkvException.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvCallerInfo;
import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public abstract interface MkvFunctionCallEvent {
	public abstract MkvFunction getFunction();

	public abstract int getId();

	public abstract String getCaller();
	
	@Deprecated
	public abstract String getRemote();
	
	public abstract MkvSupply getArgs();

	public abstract void setResult(MkvSupply result)
			throws MkvException;

	public abstract void setError(byte code, String message)
			throws MkvException;
	
	public abstract MkvCallerInfo getCallerInfo();
	
}
