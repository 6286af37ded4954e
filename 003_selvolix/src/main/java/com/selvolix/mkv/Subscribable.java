package com.selvolix.mkv;

/**
 * The Subscribable interface models an object that can be subscribed
 * for a set of fields.
 */
public interface Subscribable {

	/**
	 * @return the name of the entity
	 */
    String name();

	/**
	 * @return the fields to be subscribed for the entity
	 */
	String[] getFieldsToSubscribe();
}
