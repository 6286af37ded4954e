package com.selvolix.mkv.enums;

/**
 * Utility class, enclosing all low level operations on platform events.
 * 
 */
public class MkvPlatformEventUtils {

	/**
	 * Sets the custom error message of a platform event.
	 * @param event an <code>MkvPlatformEvent</code> object.
	 * @param customErrMsg the custom error message. 
	 * Saved in the <code>MkvPlatformEvent</code> 
	 * object storage.
	 */
	public final static void setCustomErrMsg( MkvPlatformEvent event, String customErrMsg ){
		// The message is stored on the shared constant itself, so later toString() calls on it
		// append " - " and the message. A null event throws NullPointerException.
		event.setCustomErrMsg( customErrMsg );
	}
	
}
