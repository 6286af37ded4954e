/*
 * Callback for a generic user request with two paths: onCall gets the result and a message, and
 * onException gets an MkvGenericUserRequestException.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvGenericUserRequestResult;
import com.selvolix.mkv.exceptions.MkvGenericUserRequestException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfGenericRequestListener {
	public void onCall(MkvGenericUserRequestResult result, String msg);
	public void onException(MkvGenericUserRequestException e);
}
