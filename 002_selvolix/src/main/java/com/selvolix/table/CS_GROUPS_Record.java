/*
 * Holds one group row read from a MkvDBRecordReader: the constructor copies six columns once and
 * the getters only return them, with no setters, so the values stay fixed after construction.
 */
package com.selvolix.table;

import java.io.IOException;

/**
 *         CS_GROUPS - Standard ion Table
 */

public class CS_GROUPS_Record {

	private int GroupID;
	private String GroupName;
	private String Type;
	private int GroupOwner;
	private String Groups;
	private String Users;

	public CS_GROUPS_Record(MkvDBRecordReader rec) throws IOException {

		// Uses the one-argument reader calls with no default value, so what an absent column
		// yields is left to the reader.
		this.GroupID = rec.getInteger("GroupID");
		this.GroupName = rec.getString("GroupName");
		this.Type = rec.getString("Type");
		this.GroupOwner = rec.getInteger("GroupOwner");
		this.Groups = rec.getString("Groups");
		this.Users = rec.getString("Users");
	}

	public final int getGroupID() {
		return GroupID;
	}

	public final String getGroupName() {
		return GroupName;
	}

	public final int getGroupOwner() {
		return GroupOwner;
	}

	public final String getGroups() {
		return Groups;
	}

	public final String getType() {
		return Type;
	}

	public final String getUsers() {
		return Users;
	}

}
