/*
 * Wraps a group record parsed from registry data. Name and id come from that record, while user
 * ids, users and profile ids are fetched from the platform by the group id on every call, so they
 * reflect the platform's current data.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.registry.GroupRecord;
import com.selvolix.registry.RecordParser;

import java.io.IOException;
import java.util.Collection;

@Keep
@KeepPublicClassMemberNames
public class MkvGroup {
    private final Mkv mkv;
    private final GroupRecord data;

    MkvGroup(RecordParser rec, Mkv mkv) throws IOException {
        this.mkv = mkv;
        this.data = new GroupRecord(rec);
    }

    public String getName() {
        return this.data.getName();
    }

    public int getID() {
        return this.data.getId();
    }

    public final Collection<Integer> getUserIDs() {
        return this.mkv.getPlatform().getUserIdsOfGroup(getID());
    }

    public Collection<MkvUser> getUsers() {
        return this.mkv.getPlatform().getUsersByIds(getUserIDs());
    }

    public Collection<Integer> getProfileIDs() {
        return this.mkv.getPlatform().getProfileIdsOfGroup(getID());
    }

    @Override
    public String toString() {
        // Formats as id, a colon, then name, for example 7:traders.
        return this.data.getId() + ":" + this.data.getName();
    }
}
