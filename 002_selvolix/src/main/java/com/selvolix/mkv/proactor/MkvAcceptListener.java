/*
 * Callback that takes an MkvAcceptEvent, returns a boolean and may throw IOException.
 */
package com.selvolix.mkv.proactor;

import java.io.IOException;

public interface MkvAcceptListener {

	public boolean handleAccept(MkvAcceptEvent evt) throws IOException;
	
}
