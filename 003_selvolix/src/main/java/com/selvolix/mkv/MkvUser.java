package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.registry.RecordParser;
import com.selvolix.registry.UserRecord;

import java.io.IOException;
import java.util.Collection;

/**
 * A user known to the platform.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvUser {

    private final UserRecord userRecord;
    private final Mkv mkv;

    /**
     * Field values are read from the parser when the user is built. An IOException from the parser
     * aborts construction.
     */
    MkvUser(RecordParser rec, Mkv mkv) throws IOException {
        this.mkv = mkv;

        userRecord = new UserRecord(rec);
    }

    /**
     * Get the name of the user.
     * @return  the name
     */
    public String getName() {
        return this.userRecord.getName();
    }

    /**
     * Get the type of the user.
     * @return  the type
     */
    public String getType() {
        return this.userRecord.getType();
    }

    /**
     * Get the ID of the user.
     * @return  the ID
     */
    public int getID() {
        return this.userRecord.getID();
    }

    /**
     * Return true if the user is currently active.
     * @return  boolean
     */
    boolean isActive() {
        return this.userRecord.isActive();
    }

    /**
     * Get the Collection of IDs of Groups that the user belongs to.
     * @return  the Collection
     */
    public final Collection<Integer> getGroupIDs() {
        // Each call asks the platform again, so the result follows the platform's current group
        // membership.
        return this.mkv.getPlatform().getGroupIDsOfUser(getID());
    }

    /**
     * Get a Collection of the groups that the user belongs to.
     * @return  the Collection
     */
    public Collection<MkvGroup> getGroups() {
        return this.mkv.getPlatform().getGroups(this.getGroupIDs());
    }

    /**
     * Get the Collection of IDs of Profiles that the user belongs to.
     * @return  the Collection
     */
    public Collection<Integer> getProfileIDs() {
        return this.mkv.getPlatform().getProfileIDsOfUser(this.getID());
    }

    /**
     * Get true if the User belongs to the Group with the specified ID.
     * @param   id
     * @return  true if the User belongs to the Group with the specified ID
     */
    public boolean belongsToGroup(int id) {
        // The id is boxed to Integer before the membership test.
        return getGroupIDs().contains(id);
    }

    /**
     * Get true if the User belongs to the Group with the specified name.
     * @param   name
     * @return  true if the User belongs to the Group with the specified name
     */
    public boolean belongsToGroup(String name) {
        // A group name the platform does not know returns false instead of throwing.
        MkvGroup group = this.mkv.getPlatform().getGroup(name);
        return group == null ? false : belongsToGroup(group.getID());
    }

    /**
     * Return a String represantation of the User.
     * @return  the String
     */
    @Override
    public String toString() {
        // Formatted as ID:name, for example "7:name".
        return userRecord.getID() + ":" + userRecord.getName();
    }

    /**
     * Returns the internal name held by the user record.
     */
    String getInternalName() {
        return userRecord.getInternalName();
    }
}
