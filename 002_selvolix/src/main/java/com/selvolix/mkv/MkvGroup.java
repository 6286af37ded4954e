/*
 * Read-only view of a group from the group database, wrapping a CS_GROUPS_Record built from a
 * record reader. The members are stored as a comma-separated string of user ids: getUserIDs parses
 * it into a set, and getUsers resolves those ids to user objects through the platform.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.table.CS_GROUPS_Record;
import com.selvolix.table.MkvDBRecordReader;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Read only representation of the group in the group db.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvGroup {
	private final CS_GROUPS_Record user_impl;

	private final Mkv mkv;

	// =========================================================================
	// Constructors
	// =========================================================================

	MkvGroup(MkvDBRecordReader rec, Mkv mkv) throws IOException {
		this.mkv = mkv;
		this.user_impl = new CS_GROUPS_Record(rec);
	}

	// =========================================================================
	// Methods
	// =========================================================================

	public String getName() {
		return user_impl.getGroupName();
	}
	
	public int getID() {
		return user_impl.getGroupID();
	}

	/**
	 * Example: "3,7,3" gives {3, 7} and an empty string gives an empty set; an entry that is not a
	 * plain integer, such as " 7", makes Integer.valueOf throw NumberFormatException.
	 */
	public final Collection getUserIDs() {
		HashSet IDs = new HashSet();
		String users = user_impl.getUsers();
		if ( users.length() != 0 ) {
			String[] aux = users.split(",");
			for ( int i = 0 ; i < aux.length ; i++ )
				IDs.add(Integer.valueOf(aux[i]));
		}
		return IDs;
	}

	public Collection getUsers() {
		return mkv.getPlatform().getUsersByIds(getUserIDs());
	}

	/**
	 * Shows information regarding the group. The following information are shown:
	 *
	 *<table border=1 cellpadding=2 cellspacing=5>
	 *<tr>
	 *	<td>GroupID
	 *	<td>GroupName
	 *</tr>
	 *</table>
	 */
	@Override
	public String toString() {
		// Formats as id and name, e.g. "12:admins".
		return user_impl.getGroupID() + ":" + user_impl.getGroupName();
	}
}
