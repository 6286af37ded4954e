/*
 * Holds a validated, non-empty table name, which both getName and toString return unchanged.
 */
package com.selvolix.jmix.core;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import org.apache.commons.lang.Validate;

@Keep
@KeepPublicClassMemberNames
public final class MkvTable implements IMkvTable {

    private final String name;

    public MkvTable(final String name) {
	// Validate rejects a null or empty name with an IllegalArgumentException.
	Validate.notEmpty(name, "Name cannot be empty");
	this.name = name;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public String toString() {
	return name;
    }
}
