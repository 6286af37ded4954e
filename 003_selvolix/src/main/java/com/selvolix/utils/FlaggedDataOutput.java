package com.selvolix.utils;

import java.io.DataOutput;

/**
 * A DataOutput which has the information about the memory availability on the
 * attached buffer.
 */
public interface FlaggedDataOutput extends DataOutput {

	/**
	 * The only addition to the DataOutput contract is this readiness flag.
	 */
	public abstract boolean isReady();

}
