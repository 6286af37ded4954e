package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/** 
 * View object holding a list of field names.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvView extends MkvObject {

	/**
	 * Fields of the view   
	 */
	private String[] Fields;

	/**
	 * View constructor with specified name and Fields   
	 */
	public MkvView(final String name, final String[] fields) throws MkvException {
		this(Mkv.getInstance_int(), name, fields);
	}

	/**
	 * View  constructor with specified <code>Mkv
	 * </code> obj, name and Fields 
	 */
	MkvView(final Mkv mkv, final String name, final String[] fields)
			throws MkvException {
		// Both from and orig default to this component's name, stamped with the current time.
		this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name,
				 fields, getTimeStamp());
	}

	/**
	 * Class constructor  
	 */
	MkvView(final Mkv mkv, final String name, final String from,
			final String orig, final String[] fields, final int ts)
			throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.VIEW, ts);
		// Java runs the base constructor first, so these checks follow it; a null array or any
		// null name throws NullPointerException.
		if (fields == null)
			throw new NullPointerException();
		for (int i = 0; i < fields.length; i++)
			if (fields[i] == null)
				throw new NullPointerException();
		// Copied so later changes to the caller's array do not alter the view.
		Fields = fields.clone();
	}

	public int size() {
		return (Fields.length);
	}

	public String getFieldName(final int index) {
		if (index < 0 || index >= Fields.length) {
			throw new IndexOutOfBoundsException();
		}
		return Fields[index];
	}

	/**
	 * @coverage_exclude
	 */
	String[] getFields() {
		// Returns the internal array, not a copy, so callers must not modify it.
		return Fields;
	}

}
