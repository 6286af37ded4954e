package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;

/**
 * A type built from field names and field types.
 */
public class MkvTypeDefinition extends MkvType {
	/**
	 * Creates a type in the scope of the specified Mkv instance. The specified 
	 * name will be used to identify the type.
	 * 
	 * @param mkv
	 *            The MKV instance in which the type is created
	 * @param name
	 *            The name identifying the type in the Mkv.
	 * @param fields
	 *            The field names of the type
	 * @param types
	 *            The field types of the type
	 * @throws MkvException 
	 */
	public MkvTypeDefinition(Mkv mkv, String name, String[] fields, MkvFieldType[] types) throws MkvException {
		super(mkv, name, fields, types);
	}

	/**
	 * Creates a type in the scope of the default Mkv instance. The specified 
	 * name will be used to identify the type.
	 * 
	 * @param name
	 *            The name identifying the type in the Mkv.
	 * @param fields
	 *            The field names of the type
	 * @param types
	 *            The field types of the type
	 * @throws MkvException 
	 */
	public MkvTypeDefinition(String name, String[] fields, MkvFieldType[] types) throws MkvException {
		super(name, fields, types);
	}

	/**
	 * Creates a type in the scope of the specified Mkv instance. The specified 
	 * name will be used to identify the type.
	 * @param mkv the MKV instance in which the type is created
	 * @param name the name identifying the type in the Mkv
	 * @param defn the definition of this type
	 * @param defn_orig the original definition of this type
	 * @param fields the names of the type fields
	 * @param types the types of the type fields
	 * @param ts the ts value passed to the type
	 * @throws MkvException 
	 */
	MkvTypeDefinition(Mkv mkv, String name, String defn, String defn_orig, String[] fields,
			MkvFieldType[] types, int ts, boolean allowDuplicateFields) throws MkvException {
		// Package-private form that takes the definition strings and ts and passes them unchanged
		// to MkvType, which rejects repeated field names whatever allowDuplicateFields says.
		super(mkv, name, defn, defn_orig, fields, types, ts);
	}

	@Override
	public void unpublish() throws MkvObjectNotLocalException,
			MkvObjectNotAvailableException {
			// The built MkvType unpublishes through MkvObject.unpublish.
			super.unpublish();
	}

}
