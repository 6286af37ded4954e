package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.io.IOException;

/**
 * The last values of every supplied field of one record, as created by MkvType.createCache().
 */
/*package private*/interface MkvSupplyCache extends MkvSupply, Cloneable {

	Object clone();

	void clearCache();

	int cntValidFields();

	/** True when every field of mask is set. */
	boolean contains(int[] mask);

	/** Narrows mask to the set fields; true when any remains. */
	boolean filter(int[] mask);

	void unsetValues(int[] mask);

	int setValues_subscriber(int[] mask, int[] subMask, InputByteBuffer din) throws IOException;

	int setValues_publisher(int[] fields, Object[] values, int[] setMask);

	int setValues_publisher(MkvSupply sup, int[] setMask) throws MkvInvalidSupplyException;

	int serialize(OutputByteBuffer bb, int[] mask, int maxSize) throws MkvException;
}
