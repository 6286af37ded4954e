package com.selvolix.jmix.logging;

/**
 * Priority of an entry written at the low level.
 */
public enum TracePriority {
	ERROR, INFO
}
