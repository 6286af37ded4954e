/*
 * Declares the calls through which the user level pushes entitlement data into ESLib; it is the
 * processor that an adapter receives in its start method. The calls cover notices about service
 * availability and downloads, lookup and removal of namespaces, and rule changes addressed by
 * namespace name, resource and feature. They also cover platform records for users, groups and
 * profiles, which are addressed by integer ids.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;
import java.util.Set;

/**
 * Interface that exposes methods to allow the user level to input data into the ESLib
 * internals.
 * <p>Methods on this class are generally thread-safe and are invoked from the user level.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvESDataProcessor {
	public void notifyServiceAvailable(boolean isAvailable);
	public void notifyDownloadStarted();
	public void notifyDownloadCompleted();
	public void addNamespace(MkvNamespace namespace);
	public MkvNamespace getNamespace(String name);
	public MkvNamespace getOrCreateNamespace(String name);
	public Collection <MkvNamespace> getAllNamespaces();
	public void removeNamespace(String name);
	/**
	 * The three addUserRule overloads differ only in how profile exceptions are passed: not at
	 * all, as an array or as a set. The same holds for addGroupRule, while addProfileRule has no
	 * overload with profile exceptions.
	 */
	public void addUserRule(String namespace, String userName, String resource, String feature, int permission, String origin);
	public void addUserRule(String namespace, String userName, String resource, String feature, int permission, String origin, String[] profileExceptions);
	public void addUserRule(String namespace, String userName, String resource, String feature, int permission, String origin, Set<String> profileExceptions);
	public void addGroupRule(String namespace, String groupName, String resource, String feature, int permission, String origin);
	public void addGroupRule(String namespace, String groupName, String resource, String feature, int permission, String origin, String[] profileExceptions);
	public void addGroupRule(String namespace, String groupName, String resource, String feature, int permission, String origin, Set<String> profileExceptions);
	public void addProfileRule(String namespace, String profileName, String resource, String feature, int permission, String origin);
	/**
	 * Removal takes only namespace, name, resource and feature, so permission, origin and profile
	 * exceptions play no part in choosing the rule to remove.
	 */
	public void removeUserRule(String namespace, String userName, String resource, String feature);
	public void removeGroupRule(String namespace, String groupName, String resource, String feature);
	public void removeProfileRule(String namespace, String profileName, String resource, String feature);
	public void platformDataDownloadBegin();
	public void platformDataDownloadEnd();
	/**
	 * Platform links are made by integer id: addUserGroup, addUserProfile and addGroupProfile take
	 * user, group and profile ids rather than names.
	 */
	public void addUser(String name, int userID, int bfId);
	public void addGroup(String name, int groupID);
	public void addProfile(String name, int profileID);
	public void addUserGroup(int userID, int groupID);
	public void addUserProfile(int userID, int profileID);
	public void addGroupProfile(int groupID, int profileID);
	public void removeUser(int userID);
	public void removeGroup(int groupID);
	public void removeProfile(int profileID);
	public void removeUserGroup(int userID, int groupID);
	public void removeUserProfile(int userID, int profileID);
	public void removeGroupProfile(int groupID, int profileID);
}
