/*
 * Wraps one MkvProperty so it can be used where an MkvPropertyGroup is expected, passing every
 * call through to that property.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.properties.MkvProperty;
import com.selvolix.mkv.properties.MkvPropertyGroup;

class MkvPropertyAdapter implements MkvPropertyGroup {
	
	private final MkvProperty property;


	MkvPropertyAdapter(MkvProperty property) {
		this.property = property;
	}
	
	@Override
	public boolean acceptValue(String name, String value) {
		// The name argument is ignored, so acceptance and validation depend only on the value and
		// every name behaves like the single wrapped property.
		return property.acceptValue(value);
	}

	@Override
	public void checkValue(String name, String value) throws Throwable {
		property.checkValue(value);
	}
	
	@Override
	public String getDefaultValue() {
		return property.getDefaultValue();
	}
	
	@Override
	public String getDescription() {
		return property.getDescription();
	}
	
	@Override
	public String getName() {
		return property.getName();
	}
}
