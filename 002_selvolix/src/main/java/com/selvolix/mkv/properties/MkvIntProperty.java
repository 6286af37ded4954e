/*
 * Describes a named integer setting with a default, a description and an inclusive [min, max]
 * range. The constructor rejects inconsistent bounds. checkValue validates a text value by parsing
 * it and comparing it against that range.
 */
package com.selvolix.mkv.properties;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvIntProperty implements MkvProperty {

	private final String name;
	private final int def;
	private final String description;


	private final int min_value;
	private final int max_value;
	

	/**
	 * With the unbounded form the range is the whole int range, so any parseable int passes
	 * checkValue.
	 */
	public MkvIntProperty(String name , int def , String description) {
		this(name, def, description, 
			Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	public MkvIntProperty(String name 				, 
						   int def  			 	, 
						   String description   	,
						   int min_value        	,
						   int max_value) {

		if (name == null || description == null) {
			throw new NullPointerException();
		}
		// Rejects an empty range or a default outside the range; e.g. min 1, max 10 and default 0
		// throws.
		if (min_value>max_value || 
			def<min_value || def>max_value) {
			
			throw new IndexOutOfBoundsException();
		}
		
		this.name = name;
		this.def = def;
		this.description = description;

		this.min_value  		= min_value;
		this.max_value     		= max_value;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDefaultValue() {
		return Integer.toString(def);
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void checkValue(String value) throws Throwable {

		// Parse and range failures both surface as MkvException. For a range of 1 to 10, "11"
		// gives Out of range and "1x" gives Bad Number Format, and a null value also fails
		// parsing.
		try {
			int newval = Integer.parseInt(value);
			if (newval < min_value || newval > max_value) {
				throw new MkvException("Out of range");
			}
			
		} catch(NumberFormatException ne) {
			throw new MkvException("Bad Number Format");
		}
	}

	@Override
	public boolean acceptValue(String value) {
		return false;
	}	
}
