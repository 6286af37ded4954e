/*
 * Wraps a library chain, giving its identity, origin, publish state and subscription state;
 * publish, unpublish, subscribe and unsubscribe declare the library's exceptions.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvChain {
	void edit(boolean editMode);

	/**
	 * The error code is a byte, so it holds -128 to 127.
	 */
	byte getErrorCode();

	void setErrorCode(byte errcode);

	String getName();

	String getType();

	String getFrom();

	String getOrig();

	MkvObjectType getMkvObjectType();

	int getPublishTimeStamp();

	boolean isValid();

	boolean isLocal();

	boolean isSubscribed();

	boolean isSubscribed(MkvChainListener listener);

	boolean isRemotelySubscribed();

	void publish() throws MkvException;

	void unpublish() throws MkvObjectNotAvailableException;

	/**
	 * Subscribe and unsubscribe take the MkvChainListener to register or remove, and both declare
	 * MkvConnectionException beside MkvObjectNotAvailableException.
	 */
	void subscribe(MkvChainListener listener) throws MkvObjectNotAvailableException, MkvConnectionException;

	void unsubscribe(MkvChainListener listener) throws MkvObjectNotAvailableException, MkvConnectionException;
}
