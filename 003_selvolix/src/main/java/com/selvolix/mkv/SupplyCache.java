package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.MkvDataOutput;

import java.io.IOException;

/**
 * Subinterface of MkvSupply that holds the field values, indexed by the field index.
 */
/*package private*/interface SupplyCache extends MkvSupply, Cloneable {
	
	/**
	 * Returns the number of integers necessary in a bitmask for the number of items contained in the cache.
	 */
	int getMaskSize();

	/**
	 * Returns the number of non-null values in the cache.
	 */
	int getValueCount();

	/**
	 * <p>Reads the fields for which the <code>mask</code> bit is set from the <code>BinaryReader</code>,
	 * marking the changed fields in <code>changes</code>.
	 * </p>
	 * 
	 * @param mask the fields to read
	 * @param changes bit mask receiving the changed fields
	 * @param data the input data stream
	 * @throws IOException 
	 */
	int writeDelta(int[] mask,int[] changes,BinaryReader data) throws IOException;

	/**
	 * <p>Copies the values of the fields set in <code>fieldsSet</code> out of the cache.</p>
     * 
	 * @param fieldsSet A bit mask of the fields that need to be read from the cache
     */
	int readValues(int[] fieldsSet,Object[] values,int[]types);
	
	/**
	 * <p>Copies values from a source supply into the cache.</p>
	 * 
	 * @param src The source supply
	 * @param fieldsToCopy A bit mask of the fields to copy from src
	 * 
	 * @throws MkvInvalidSupplyException when the source supply is not valid
 	 */
	int copyFrom(MkvSupply src,int[] fieldsToCopy) throws MkvInvalidSupplyException;
	/**
	 * Masked variant of copyFrom that takes two extra controls, onlyDifferent and fullTypeMask.
	 */
	int copyFromMasked(MkvSupply src,int[] fieldsToCopy,boolean onlyDifferent,int[]fullTypeMask) throws MkvInvalidSupplyException;

	/**
	 * <p>Updates the cache with data read from <code>src</code>.</p>
	 * 
	 * @param src The source MkvDataOutput
	 * @param newChanges A bit mask of the changed fields
	 * @param msgMaxSize The number of bytes in src for this update
	 * 
	 * @throws MkvException when the update cannot be applied
 	 */
	int readFrom(MkvDataOutput src,int[] newChanges,int msgMaxSize) throws MkvException;

	/**
	 * <p>Clears all the values of the cache.</p>
	 */
	void clearAll();
	
	/**
	 * <p>Adds fields to the cache.</p>
	 */
	void addFields(int[] field);

	/**
	 * Declared here so that callers such as SupplyView.reset can clone through the interface.
	 */
	Object clone();
	
	boolean containsAll(int[] fieldsMask);
	
	boolean intersects(int[] field);

	/**
	 * SupplyView.reset calls this with an all-ones mask and ignores the result, relying only on
	 * its effect on the argument.
	 */
	boolean hasAnyOf(int[] field);
	
	void mergeFields(int[] subTo, int [] fieldsOfFreedCache);

}
