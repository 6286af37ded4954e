package com.selvolix.mkv.events;

import java.io.IOException;

/**
 * Because accept may throw IOException, callers must handle a failed read as well as a false
 * result.
 */
public interface Filter {

	/**
	 * Checks the passed event to decide whether the user data and the channel should be 
	 * accepted.
	 * 
	 * @return true if the user data are accepted, false if not
	 */
	public boolean accept(ChannelEvent ev) throws IOException;
}
