/*
 * Maps user, group and profile ids to names and turns id-based links into name-based calls on the
 * listener. A link whose user, group or profile has no name yet is kept in two pending maps, one
 * for each side. When addUser, addGroup or addProfile later supplies a name, the stored links are
 * replayed through the matching link method. That method either calls the listener or defers the
 * link again if the other side is still unnamed. Unlinks reach the listener only when both names
 * are known; otherwise they just drop the pending entry. The remove methods forget a name and its
 * own pending sets without calling the listener.
 */
package com.selvolix.mkv.bulkentitlements;

import java.util.HashMap;
import java.util.HashSet;

public class EntitlementNameIndex {

  /**
   * Receives only name-based calls: addAllow/removeAllow for user-group links, addDeny/removeDeny
   * for user-profile links, and addProfile2/removeProfile2 for group-profile links.
   */
  private final MkvEntitlementEditor listener;
  private final HashMap<Integer, String> userNames = new HashMap<Integer, String>();
  private final HashMap<Integer, String> groupNames = new HashMap<Integer, String>();
  private final HashMap<Integer, String> profileNames = new HashMap<Integer, String>();

  /**
   * Each pending map is keyed by the id whose name is missing and holds the ids on the other side.
   * A link is stored once for each unnamed side, so linkUserGroup(5, 9) with neither side named
   * gives pendingUserGroups {5:{9}} and pendingGroupUsers {9:{5}}.
   */
  private final HashMap<Integer, HashSet<Integer>> pendingUserGroups =
    new HashMap<Integer, HashSet<Integer>>();
  private final HashMap<Integer, HashSet<Integer>> pendingUserProfiles =
    new HashMap<Integer, HashSet<Integer>>();
  private final HashMap<Integer, HashSet<Integer>> pendingGroupUsers =
    new HashMap<Integer, HashSet<Integer>>();
  private final HashMap<Integer, HashSet<Integer>> pendingGroupProfiles =
    new HashMap<Integer, HashSet<Integer>>();
  private final HashMap<Integer, HashSet<Integer>> pendingProfileUsers =
    new HashMap<Integer, HashSet<Integer>>();
  private final HashMap<Integer, HashSet<Integer>> pendingProfileGroups =
    new HashMap<Integer, HashSet<Integer>>();

  public EntitlementNameIndex(MkvEntitlementEditor listener) {
    this.listener = listener;
  }

  /**
   * Resets every name and pending link without calling the listener.
   */
  public void clearAll() {
    userNames.clear();
    groupNames.clear();
    profileNames.clear();
    pendingUserGroups.clear();
    pendingGroupUsers.clear();
    pendingUserProfiles.clear();
    pendingProfileUsers.clear();
    pendingGroupProfiles.clear();
    pendingProfileGroups.clear();
  }

  public void flushPending() {
    // Ignore
  }

  /**
   * The name is stored before the replay so that the replayed links can resolve it. Continuing the
   * example, addUser("a", 5) takes out {9} and replays linkUserGroup(5, 9); group 9 is still
   * unnamed, so only pendingGroupUsers keeps {9:{5}`}. A later addGroup("g", 9) replays the link
   * and calls addAllow("a", "g").
   */
  public void addUser(String name, int id, int type) {
    userNames.put(id, name);
    // Update pending user groups
    HashSet<Integer> groups = pendingUserGroups.remove(id);
    if (groups != null) {
      for (int groupId : groups) {
        linkUserGroup(id, groupId);
      }
    }
    // Update pending user profiles
    HashSet<Integer> profiles = pendingUserProfiles.remove(id);
    if (profiles != null) {
      for (int profileId : profiles) {
        linkUserProfile(id, profileId);
      }
    }
  }

  public void addGroup(String name, int id) {
    groupNames.put(id, name);
    // Update pending group users
    HashSet<Integer> users = pendingGroupUsers.remove(id);
    if (users != null) {
      for (int userId : users) {
        linkUserGroup(userId, id);
      }
    }
    // Update pending group profiles
    HashSet<Integer> profiles = pendingGroupProfiles.remove(id);
    if (profiles != null) {
      for (int profileId : profiles) {
        linkGroupProfile(id, profileId);
      }
    }
  }

  public void addProfile(String name, int id) {
    profileNames.put(id, name);
    // Update pending profile users
    HashSet<Integer> users = pendingProfileUsers.remove(id);
    if (users != null) {
      for (int userId : users) {
        linkUserProfile(userId, id);
      }
    }
    // Update pending profile groups
    HashSet<Integer> groups = pendingProfileGroups.remove(id);
    if (groups != null) {
      for (int groupId : groups) {
        linkGroupProfile(groupId, id);
      }
    }
  }

  /**
   * Returns null for an id that was never added or has been removed.
   */
  public String getUserName(int id) {
    return userNames.get(id);
  }

  public String getGroupName(int id) {
    return groupNames.get(id);
  }

  public String getProfileName(int id) {
    return profileNames.get(id);
  }

  /**
   * Calls addAllow when both names are known; otherwise linkOrDefer records the link. Repeated
   * calls with both names known call the listener each time.
   */
  public void linkUserGroup(int userId, int groupId) {
    String userName = userNames.get(userId);
    String groupName = groupNames.get(groupId);

    if (linkOrDefer(userName, userId, pendingUserGroups,
      groupName, groupId, pendingGroupUsers)) {
      listener.addAllow(userName, groupName);
    }
  }

  public void linkUserProfile(int userId, int profileId) {
    String userName = userNames.get(userId);
    String profileName = profileNames.get(profileId);

    if (linkOrDefer(userName, userId, pendingUserProfiles,
      profileName, profileId, pendingProfileUsers)) {
      listener.addDeny(userName, profileName);
    }
  }

  public void linkGroupProfile(int groupId, int profileId) {
    String groupName = groupNames.get(groupId);
    String profileName = profileNames.get(profileId);

    if (linkOrDefer(groupName, groupId, pendingGroupProfiles,
      profileName, profileId, pendingProfileGroups)) {
      listener.addProfile2(groupName, profileName);
    }
  }

  /**
   * Only the user's own name and pending sets go. Entries naming this user under groups or
   * profiles stay, so naming such a group later replays the link and defers it again under this
   * user id.
   */
  public void removeUser(int id) {
    userNames.remove(id);
    pendingUserGroups.remove(id);
    pendingUserProfiles.remove(id);
  }

  public void removeGroup(int id) {
    groupNames.remove(id);
    pendingGroupUsers.remove(id);
    pendingGroupProfiles.remove(id);
  }

  public void removeProfile(int id) {
    profileNames.remove(id);
    pendingProfileUsers.remove(id);
    pendingProfileGroups.remove(id);
  }

  /**
   * Unlinks are sent only when both names are known. Otherwise the pending link is dropped.
   */
  public void unlinkUserGroup(int userId, int groupId) {
    String userName = userNames.get(userId);
    String groupName = groupNames.get(groupId);
    if (userName != null && groupName != null) {
      listener.removeAllow(userName, groupName);
    } else {
      // With one side unnamed, the link can only exist as pending. Removing it from both maps
      // stops a later add call from replaying it.
      dropPending(userId, pendingUserGroups, groupId, pendingGroupUsers);
    }
  }

  public void unlinkUserProfile(int userId, int profileId) {
    String userName = userNames.get(userId);
    String profileName = profileNames.get(profileId);
    if (userName != null && profileName != null) {
      listener.removeDeny(userName, profileName);
    } else {
      dropPending(userId, pendingUserProfiles, profileId, pendingProfileUsers);
    }
  }

  public void unlinkGroupProfile(int groupId, int profileId) {
    String groupName = groupNames.get(groupId);
    String profileName = profileNames.get(profileId);
    if (groupName != null && profileName != null) {
      listener.removeProfile2(groupName, profileName);
    } else {
      dropPending(groupId, pendingGroupProfiles, profileId, pendingProfileGroups);
    }
  }

  // Removes a link recorded as pending by linkOrDefer, on both sides
  private void dropPending(
    int id1, HashMap<Integer, HashSet<Integer>> missing1,
    int id2, HashMap<Integer, HashSet<Integer>> missing2) {
    // Emptied sets stay in the map; replaying an empty set does nothing.
    HashSet<Integer> set = missing1.get(id1);
    if (set != null) {
      set.remove(id2);
    }
    set = missing2.get(id2);
    if (set != null) {
      set.remove(id1);
    }
  }

  // Records each unresolved side as pending; true when both names are known
  private boolean linkOrDefer(
    String name1, int id1, HashMap<Integer, HashSet<Integer>> missing1,
    String name2, int id2, HashMap<Integer, HashSet<Integer>> missing2) {
    // Gets the set or creates one, then puts it back so that a new set is stored. The HashSet
    // ignores a repeated link.
    if (name1 == null) {
      HashSet<Integer> set = missing1.get(id1);
      if (set == null) {
        set = new HashSet<Integer>();
      }
      set.add(id2);
      missing1.put(id1, set);
    }
    if (name2 == null) {
      HashSet<Integer> set = missing2.get(id2);
      if (set == null) {
        set = new HashSet<Integer>();
      }
      set.add(id1);
      missing2.put(id2, set);
    }
    // Both sides were recorded above when both names were null; the result is true only when
    // neither was.
    return name1 != null && name2 != null;
  }
}
