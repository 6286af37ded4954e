package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The ION MkvCheckTokenCompletionListener interface defines a listener able to
 * respond to token check completion event published by ION Token Check system
 * upon token analysis through a MkvCheckToken.CheckHandler.
 * 
 * The ION Mkv API guarantees that an MkvCheckTokenCompletionListener object is
 * be called in a different thread than the one the listener was attached by.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvCheckTokenCompletionListener {
	/**
	 * This method is called by ION Mkv Token Check System when token analysis
	 * terminates.
	 * 
	 * @param valid
	 *            true if authentication token is valid, otherwise false.
	 */
	void onCall(boolean valid);
}
