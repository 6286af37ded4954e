package com.selvolix.registry;

import java.io.IOException;

/**
 * A group reported from Registry
 */
public class GroupRecord {

    /**
     * All six fields are read without defaults. A missing GroupID or GroupOwner throws
     * NumberFormatException from the Integer constructor, while a missing string field is stored
     * as null.
     */
    public GroupRecord(RecordParser rec) throws IOException {
        groupId     = rec.getInt("GroupID");
        groupName   = rec.getString("GroupName");
        type        = rec.getString("Type");
        groupOwner  = rec.getInt("GroupOwner");
        groups      = rec.getString("Groups");
        users       = rec.getString("Users");
    }

    /**
     * @return Returns the groupId.
     */
    public final int getGroupId() {
        return groupId;
    }

    /**
     * @return Returns the groupName.
     */
    public final String getGroupName() {
        return groupName;
    }

    /**
     * The group owner
     * @return Returns the groupOwner.
     */
    public final int getGroupOwner() {
        return groupOwner;
    }

    /**
     * The list of groups.
     * @return Returns the groups.
     */
    public final String getGroups() {
        return groups;
    }

    /**
     * The group type
     * @return Returns the type.
     */
    public final String getType() {
        return type;
    }

    /**
     * The list of users.
     * @return Returns the users.
     */
    public final String getUsers() {
        return users;
    }
    
    private int groupId;
    private String groupName;
    private String type;
    private int groupOwner;
    
    /**
     * Both lists are kept as the raw strings received, without splitting.
     */
    private String groups;
    private String users;
}
