/*
 * Pairs an integer offset with an integer length, both package-visible and mutable.
 */
package com.selvolix.table;

class RecordFieldInfo {
	int offset;
	int length;

	RecordFieldInfo(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}
}
