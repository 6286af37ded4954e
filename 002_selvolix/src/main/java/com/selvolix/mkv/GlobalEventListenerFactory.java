package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Factory creating global event listeners for Mkv instances.
 */
@Keep
@KeepPublicClassMemberNames
public interface GlobalEventListenerFactory {
	
	/**
     * Creates a {@link GlobalEventListener GlobalEventListener} for a previously 
     * created Mkv instance. 
     *
     * @param mkv				a previously created Mkv object
     * 
     * @return GlobalEventListener for the Mkv instance passed.
     */
	public GlobalEventListener create(Mkv mkv);
	
}
