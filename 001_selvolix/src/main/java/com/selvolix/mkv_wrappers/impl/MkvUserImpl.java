/*
 * Exposes an MkvUser through the IMkvUser interface by delegating each query (id, name, group
 * membership) to the wrapped user.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvUser;
import com.selvolix.mkv_wrappers.IMkvUser;

import java.util.Collection;

public class MkvUserImpl implements IMkvUser {

    private final MkvUser user;

    public MkvUserImpl(MkvUser mkvUser) {
        this.user = mkvUser;
    }

    public boolean belongsToGroup(int id) {
        return this.user.belongsToGroup(id);
    }

    public boolean belongsToGroup(String name) {
        return this.user.belongsToGroup(name);
    }

    public boolean equals(Object obj) {
        // As with hashCode and toString, equality is that of the wrapped user: another wrapper is
        // unwrapped first, so two wrappers around equal users are equal.
        if (obj instanceof MkvUserImpl) {
            return this.user.equals(((MkvUserImpl) obj).user);
        }
        return this.user.equals(obj);
    }

    public final Collection getGroupIDs() {
        return this.user.getGroupIDs();
    }

    public Collection getGroups() {
        return this.user.getGroups();
    }

    public int getID() {
        return this.user.getID();
    }

    public String getName() {
        return this.user.getName();
    }

    public int hashCode() {
        return this.user.hashCode();
    }

    public String toString() {
        return this.user.toString();
    }
}
