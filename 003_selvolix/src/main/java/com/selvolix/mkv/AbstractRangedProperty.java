/*
 * Base for a property group whose values are integers checked against a fixed inclusive range and
 * then handed to a subclass. The constructor walks every configured variable under the group name
 * and feeds each one to acceptValue. acceptValue strips the group prefix, validates the value with
 * checkValue and passes the parsed number to applyValue. A rejected value is reported back only as
 * false.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.properties.MkvPropertyGroup;

import java.util.Iterator;

public abstract class AbstractRangedProperty implements MkvPropertyGroup {
	
	protected final Mkv mkv;
	protected final MkvLog log;

	private final String propertyName;
	private final String description;

	/**
	 * Inclusive bounds: 0 and 240000 pass, while -1 and 240001 raise Out of range.
	 */
	private final int minValue = 0;
	private final int maxValue = 240000;

	AbstractRangedProperty(Mkv mkv, String name, String description) {
		this.mkv = mkv;
		this.propertyName = name;
		this.description = description;
		this.log = mkv.getProperties().getDefaultConnectionQoS().getLog();

		MkvProperties prop = mkv.getProperties();
		// applyValue is called from inside this constructor, before any subclass field
		// initializers have run.
		for (Iterator iterator = prop.propertyValueIterator(name); iterator
				.hasNext();) {
			String varname = (String) iterator.next();
			String value = prop.getProperty(varname);
			acceptValue(varname, value);
		}
	}
	
	/**
	 * Applies a validated value.
	 * @param target the variable name with the group name removed
	 * @param value the parsed value
	 */
	abstract void applyValue (String target, int value);

	@Override
	public boolean acceptValue(String name, String value) {
		// Removes the group property name from the variable being updated
		String target = name.substring(this.getName().length());
		
		// Check for correctness of the new value
		try {
			this.checkValue(name, value);
			applyValue(target, Integer.parseInt(value.trim()));
			return true;
		} catch (Throwable e) {
			return false;
		}

	}

	@Override
	public void checkValue(String name, String value) throws Throwable {
		try {
			// Trimming lets " 500 " parse as 500.
			int newval = Integer.parseInt(value.trim());
			if ( (newval < minValue) || (newval > maxValue) )
				throw new MkvException("Out of range");
		} catch (NumberFormatException ne) {
			throw new MkvException("Bad Number Format");
		}		
	}


	@Override
	public String getDefaultValue() {
		return "";
	}

	@Override
	public String getName() {
		return propertyName;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
