/*
 * Wraps a single user name, built from a database record or a plain string, and serializes it as a
 * one-column record through the inherited MkvDBRecordWriter buffer.
 */
package com.selvolix.table;

import com.selvolix.mkv.Mkv;

import java.io.IOException;

/**
 *         CT_USER - Standard ion Table
 */

public class CT_USER_Record extends MkvDBRecordWriter {

	private String UserName;

	public CT_USER_Record(MkvDBRecordReader rec, Mkv mkv) throws IOException {
		super(mkv);
		this.UserName = rec.getString("UserName");
	}

	public CT_USER_Record(String UserName, Mkv mkv) {
		super(mkv);
		this.UserName = UserName;
	}

	public final String getUserName() {
		return UserName;
	}

	public final byte[] toByteArray() {
		// Clears the shared buffer first so each call returns only the UserName column.
		dout.reset();

		addString("UserName", UserName);

		return dout.toByteArray();
	}
}
