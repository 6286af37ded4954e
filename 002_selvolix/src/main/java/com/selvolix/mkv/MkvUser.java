package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.table.CS_USERS_Record;
import com.selvolix.table.MkvDBRecordReader;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Represents a MKV platform User.
 * Contains properties for a MKV platform User analogous to the status of
 * a record in CS_USERS.
 * Instances of this class cannot be created by regular code.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvUser {

  /**
   * Every accessor reads from this record, built once from the reader at construction.
   */
  private final CS_USERS_Record user_impl;

  private final Mkv mkv;

  MkvUser (MkvDBRecordReader rec, Mkv mkv) throws IOException {
    this.mkv = mkv;
    user_impl = new CS_USERS_Record(rec);
  }

  /**
   * Returns the name of this user.
   */
  public String getName() {
    return user_impl.getUserName();
  }

  /**
   * Returns the user type of this user.
   */
  public String getType() {
    return user_impl.getType();
  }

  /**
   * Returns the ID of this user.
   */
  public int getID() {
    return user_impl.getUserID();
  }

  boolean hasStandardAuth() {
    return user_impl.hasStandardAuth();
  }

  /**
   * Gets the groups IDs of this user.
   * @return a collection of the IDs of the groups this user belongs to
   */
  public final Collection getGroupIDs() {
    // A set, so a group ID listed twice appears once.
    HashSet IDs = new HashSet();
    String groups = user_impl.getGroups();
    // groups is a comma-separated list of integer IDs: "3,7" gives {3,7}. An empty string gives an
    // empty set. An entry that is not a plain integer, such as " 7", throws NumberFormatException.
    if (groups.length() != 0) {
      String[] aux = groups.split(",");
      for (int i = 0; i < aux.length; i++) {
        IDs.add(Integer.valueOf(aux[i]));
      }
    }
    return IDs;
  }

  /**
   * Gets the groups of this user.
   * @return a collection of the groups this user belongs to
   */
  public Collection getGroups() {
    // The group IDs are parsed again on every call.
    return mkv.getPlatform().getGroupsByIds(getGroupIDs());
  }

  /**
   * Returns <code>true</code> if this user belongs to the group specified.
   * @param id the group ID
   * @return <code>true</code> if this user belongs to the given group
   */
  public boolean belongsToGroup(int id) {
    // id is boxed to Integer, so it matches the parsed IDs.
    return getGroupIDs().contains(id);
  }

  /**
   * Returns <code>true</code> if this user belongs to the group specified.
   * @param name the group name
   * @return <code>true</code> if this user belongs to the given group
   */
  public boolean belongsToGroup(String name) {
    MkvGroup group = mkv.getPlatform().getGroup(name);
    // An unknown group name gives false.
    return (group == null) ? false : belongsToGroup(group.getID());
  }

  /**
   * Returns the string representation of this user.
   * @return a string containing the ID and the name of the user
   */
  @Override
  public String toString() {
    return user_impl.getUserID() + ":" + user_impl.getUserName();
  }

  String getPasswd() {
    return user_impl.getPasswd();
  }

}
