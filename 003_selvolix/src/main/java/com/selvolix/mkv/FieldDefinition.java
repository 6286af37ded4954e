package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;

/**
 * Container for a field definition
 */
final class FieldDefinition {

	/**
	 * The name of field
	 */
	final String name;

    /**
	 * The type of field
	 */
	final MkvFieldType type;
	
    /**
	 * Create the object definition for the field specified in arguments.
	 * @param name the field name
	 * @param type the field type
	 */
	FieldDefinition(String name, MkvFieldType type) {
		// Rejecting null here guarantees both final fields are never null.
		if (name == null || type == null)
			throw new NullPointerException();
		this.name = name;
		this.type = type;
	}
}
