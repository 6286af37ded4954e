package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.LogDelegate;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * MKV PSH Entitlement Data Cache.
 */
public class EntitlementCache 
{
	/**
	 * The cache keeps two sets of maps. The active* maps are read by queries, and the unprefixed
	 * maps receive every write. Outside a swap, both names refer to the same map objects.
	 */
	final LogDelegate log;
	final ReadWriteLock lock;
	
	/**
	 * Key is a user or group name and the value is the set of groups or profiles it belongs to.
	 * Read by getProfilesForUser.
	 */
	Map<String, Set<String>> activeUserGroups;
	Map<String, Set<String>> activeUserProfiles;
	Map<String, Set<String>> activeGroupProfiles;
	
	Map<String, MkvNamespace> activeNamespaces;
	/**
	 * Rule maps are keyed first by namespace and then by user, group or profile name.
	 */
	Map<String, Map<String, MkvEntitlementRules>> activeUserRules;
	Map<String, Map<String, MkvEntitlementRules>> activeGroupRules;
	Map<String, Map<String, MkvEntitlementRules>> activeProfileRules;
	
    /**
     * Write targets. Between beginSwap and swapCaches these are fresh maps that readers do not
     * see.
     */
    Map<String, Set<String>> userGroups;
    Map<String, Set<String>> userProfiles;
	Map<String, Set<String>> groupProfiles;
	
	Map<String, MkvNamespace> namespaces;
	Map<String, Map<String, MkvEntitlementRules>> userRules;
	Map<String, Map<String, MkvEntitlementRules>> groupRules;
	Map<String, Map<String, MkvEntitlementRules>> profileRules;
	
	/**
	 * True only between beginSwap and swapCaches.
	 */
	boolean swapping;
    
	public EntitlementCache()
	{
		this(new LogDelegate(null));
	}
	
    /**
     * Construct instance.
     * 
     * @param mkvPshLog LogDelegate for logging.
     */
    public EntitlementCache(LogDelegate mkvPshLog)
    {
    	this.log = mkvPshLog; 
    		
    	this.lock = new ReentrantReadWriteLock();
    	
    	// An empty beginSwap followed by swapCaches leaves every field non-null, with active and
    	// write maps sharing the same empty maps.
    	beginSwap();
    	swapCaches();
    	
    	swapping = false;
    }

    /**
     * Starts a bulk reload. Writes now go to new empty maps while readers keep the previous active
     * data until swapCaches. On the very first call activeNamespaces is still null, and the log
     * shows "null".
     */
    void beginSwap()
    {
    	this.userGroups = new HashMap<String, Set<String>>();
        this.userProfiles = new HashMap<String, Set<String>>();
    	this.groupProfiles = new HashMap<String, Set<String>>();
    	this.namespaces = new HashMap<String, MkvNamespace>();
    	this.userRules = new HashMap<String, Map<String, MkvEntitlementRules>>();
    	this.groupRules = new HashMap<String, Map<String, MkvEntitlementRules>>();
    	this.profileRules = new HashMap<String, Map<String, MkvEntitlementRules>>();
    	
    	swapping = true;
    	
    	log.log(100, 
                       "ESLib: Swap Caches on Download: Namespaces {" + this.activeNamespaces + "}");
    }

    /**
     * Publishes the write maps as active. Afterwards both names refer to the same objects, so
     * later incremental changes are visible to readers at once.
     */
    void swapCaches()
    {
    	this.activeUserGroups = this.userGroups;
        this.activeUserProfiles = this.userProfiles;
    	this.activeGroupProfiles = this.groupProfiles;
    	this.activeNamespaces = this.namespaces;
    	this.activeUserRules = this.userRules;
    	this.activeGroupRules = this.groupRules;
    	this.activeProfileRules = this.profileRules;
    	
    	// the new maps are the old ones
    	this.userGroups = this.activeUserGroups;
        this.userProfiles = this.activeUserProfiles;
    	this.groupProfiles = this.activeGroupProfiles;
    	this.namespaces = this.activeNamespaces;
    	this.userRules = this.activeUserRules;
    	this.groupRules = this.activeGroupRules;
    	this.profileRules = this.activeProfileRules;
    	
    	swapping = false;
    	
    	log.log(100, "ESLib: Swap Caches on Ready: Namespaces {" + this.activeNamespaces + "}");
    }
    
    /**
     * Publishes only the three association maps. It writes no log and leaves the swapping flag
     * unchanged; namespaces and rules are not touched.
     */
    void swapMapsSilently()
    {
    	this.activeUserGroups = this.userGroups;
        this.activeUserProfiles = this.userProfiles;
    	this.activeGroupProfiles = this.groupProfiles;

    	this.userGroups = this.activeUserGroups;
        this.userProfiles = this.activeUserProfiles;
    	this.groupProfiles = this.activeGroupProfiles;
    }
    
    /**
     * The user's group set is created on first use. Adding the same group twice has no effect,
     * because the set is a HashSet.
     */
    public void addUserToGroup(String userName, String groupName)
    {
        Set<String> gr = this.userGroups.get(userName);
        if (gr == null)
        {
            gr = new HashSet<String>();
            this.userGroups.put(userName, gr);
        }

        // Add to the list
        gr.add(groupName);
    }
    
    /**
     * Adds a user to the list of profiles this
     * user is entitled to be part of.
     * 
     * @param userName String containing name of
     * user to add.
     * @param profileName String containing name
     * of profile to add user to.
     */
    public void addUserToProfile(String userName, String profileName)
    {
        Set<String> pr = this.userProfiles.get(userName);
        if (pr == null)
        {
            pr = new HashSet<String>();
            this.userProfiles.put(userName, pr);
        }

        // Add to the list
        pr.add(profileName);
    }
    
    /**
     * Adds a group to the list of profiles this
     * group is entitled to be part of.
     * 
     * @param groupName String containing name of
     * group to add.
     * @param profileName String containing name
     * of profile to add group to.
     */
    public void addGroupToProfile(String groupName, String profileName)
    {
        Set<String> pr = this.groupProfiles.get(groupName);
        if (pr == null)
        {
            pr = new HashSet<String>();
            this.groupProfiles.put(groupName, pr);
        }
        
        // Add to the list
        pr.add(profileName);
    }
    
    /**
     * Clear all the profile and group associations for
     * the specified user. User becomes not entitled to
     * access any resources now.
     * 
     * @param userName String containing name of
     * user to clear.
     */
    public void clearUser(String userName)
    {
        // Both removals return null for an unknown user; the log then shows empty lists.
        final Set<String> affectedGroups = this.userGroups.remove(userName);
        final Set<String> affectedProfiles = this.userProfiles.remove(userName);
        logClearAssociations("user", userName, "groups", affectedGroups, "profiles", affectedProfiles);
    }
    

    /**
     * Example of the resulting line: "ESLib: Clear associations for user'u1':  affected groups
     * [g1,g2] affected profiles []". There is no space before the quote, and there are two spaces
     * after the colon.
     */
    private void logClearAssociations(String type, String name, String firstAssociationType,
        Set<String> firstAssociations, String secondAssociationType, Set<String> secondAssociations)
    {
        StringBuilder sb = new StringBuilder("ESLib: ");

        class ListJoiner {
            private final StringBuilder sb;

            ListJoiner(StringBuilder sb) {
                this.sb = sb;
            }

            void appendList(String subject, Iterable<String> iterable)
            {
                boolean addSeparator = false;
                sb.append(subject).append(" [");
                // A null collection is written as an empty list, [].
                if (iterable != null) {
                    for (String association : iterable)
                    {
                        if (addSeparator)
                        {
                            sb.append(",");
                        }
                        sb.append(association);
                        addSeparator = true;
                    }
                }
                sb.append("]");
            }
        };

        ListJoiner joiner = new ListJoiner(sb);
        sb.append("Clear associations for ").append(type).append("'").append(name).append("': ");
        joiner.appendList(" affected " + firstAssociationType, firstAssociations);
        joiner.appendList(" affected " + secondAssociationType, secondAssociations);

        log.log(100, sb.toString());
    }

    /**
     * Removes a user from the list of groups this
     * user is entitled to be part of.
     * 
     * @param userName String containing name of
     * user to remove from group.
     * @param groupName String containing name
     * of group to remove user from.
     */
    public void removeUserFromGroup(String userName, String groupName)
    {
        // Removing an unknown user or group has no effect. A set emptied this way stays in the map
        // as an empty entry.
        Set<String> gr = this.userGroups.get(userName);
        if (gr != null)
            gr.remove(groupName);
    }
    
    /**
     * Removes a user from the list of profiles this
     * user is entitled to be part of.
     * 
     * @param userName String containing name of
     * user to remove from profile.
     * @param profileName String containing name
     * of profile to remove user from.
     */
    public void removeUserFromProfile(String userName, String profileName)
    {
        Set<String> pr = this.userProfiles.get(userName);
        if (pr != null)
            pr.remove(profileName);
    }
    
    /**
     * Clear all the profile and user mappings from
     * the specified group. Group becomes not entitled to
     * access any resources now.
     * 
     * @param groupName String containing name of
     * Group to clear.
     */
    public void clearGroup(String groupName)
    {
        // Groups are stored per user, so every user's set must be scanned. Users left with no
        // groups are removed entirely.
        final Set<String> affectedUsers = removeAssociations(groupName, this.userGroups);
        final Set<String> affectedProfiles = this.groupProfiles.remove(groupName);
        logClearAssociations("group", groupName, "users", affectedUsers, "profiles", affectedProfiles);
    }
    
    /**
     * Remove a group from an association with the given profile.
     * 
     * @param groupName String containing name of
     * group to remove from profile.
     * @param profileName String containing name
     * of profile to remove group from.
     */
    public void removeGroupFromProfile(String groupName, String profileName)
    {
        Set<String> pr = this.groupProfiles.get(groupName);
        if (pr != null)
            pr.remove(profileName);
    }
    
    /**
     * Clear all the profile and user/group mappings from
     * the specified profile. Profile becomes not entitled to
     * access any resources now.
     * 
     * @param profileName String containing name of
     * profile to clear.
     */
    public void clearProfile(String profileName)
    {
        // A profile appears as a value in both the user and group maps, so both are scanned.
        final Set<String> affectedUsers = removeAssociations(profileName, this.userProfiles);
        final Set<String> affectedGroups = removeAssociations(profileName, this.groupProfiles);
        logClearAssociations("profile", profileName, "users", affectedUsers, "groups", affectedGroups);
    }

    /**
     * For each association in the given map remove the given item.
     *
     * @param item the item to remove
     * @param associations the associations to remove the item from
     * @return a set containing the associated keys
     */
    private Set<String> removeAssociations(String item, Map<String, Set<String>> associations)
    {
        // A TreeSet keeps the affected keys sorted for the log line.
        final Set<String> affectedAssociations = new TreeSet<String>();
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException. Every value in the map must be non-null.
        for(Iterator<Map.Entry<String, Set<String>>> i = associations.entrySet().iterator(); i.hasNext();)
        {
            final Map.Entry<String, Set<String>> entry = i.next();
            if (entry.getValue().remove(item))
            {
                affectedAssociations.add(entry.getKey());
                // A key whose set becomes empty is dropped rather than left with an empty set.
                if (entry.getValue().size() == 0)
                {
                    i.remove();
                }
            }
        }
        return affectedAssociations;
    }

    /**
     * Clear all user entitlement associations.
     */
    public void clearAssociations()
    {
        this.userGroups.clear();
        this.userProfiles.clear();
        this.groupProfiles.clear();
    }

    /**
     * Add a namespace to the map of namespaces.
     *
     * @param namespace the namespace to add or update
     */
    public void addNamespace(MkvNamespace namespace)
    {
        // The monitor is whichever map object namespaces refers to at the time of entry. beginSwap
        // replaces that object.
        synchronized (this.namespaces)
        {
            final MkvNamespace namespaceObj = this.namespaces.get(namespace.getName());

            // An existing namespace is updated in place through copyFrom, so any code holding that
            // object sees the new values. The log then prints the stored instance.
            if (namespaceObj != null)
            {
                namespaceObj.copyFrom(namespace);
                namespace = namespaceObj;
            }
            else
            {
                this.namespaces.put(namespace.getName(), namespace);
            }
        }

        log.log(100, "ESLib: Namespace Add: " + namespace);
    }

    /**
     * Remove a namespace from the map of namespaces.
     *
     * @param namespace the namespace to remove
     */
    public void removeNamespace(String namespace)
    {
        synchronized (this.namespaces)
        {
            this.namespaces.remove(namespace);
        }

        log.log(100, "ESLib: Namespace Remove: " + namespace);
    }

    /**
     * Get a namespace from the map of namespaces.
     *
     * @param namespace The name of the namespace to get.
     *
     * @return The MkvNamespace specified or null if not found.
     */
    public MkvNamespace getNamespace(String namespace)
    {
        synchronized (this.namespaces)
        {
            return this.namespaces.get(namespace);
        }
    }
    
    /**
     * Get a namespace from the map of namespaces. Create the namespace
     * if it does not exist.
     *
     * @param namespace The name of the namespace to get.
     *
     * @return The MkvNamespace specified
     */
    public MkvNamespace getOrCreateNamespace(String namespace)
    {
        // addNamespace locks the same map again while this lock is held; Java monitors are
        // reentrant, so this cannot deadlock.
        synchronized (this.namespaces)
        {
        	MkvNamespace namespaceObj = this.namespaces.get(namespace);
        	if ( null == namespaceObj )
        	{
        		namespaceObj = new MkvNamespace(namespace);
        		addNamespace(namespaceObj);
        	}
        	
        	return namespaceObj;
        }
    }

    /**
     * Retrieve a copy of all namespaces.
     *
     * @return All namespaces.
     */
    public Collection<MkvNamespace> getNamespaces()
    {
        synchronized (this.namespaces)
        {
            // Returns a snapshot taken under the lock, so the caller can iterate it without
            // holding the lock.
            return new HashSet<MkvNamespace>(this.namespaces.values());
        }
    }
    
 
    /**
     * Adds a user rule to the collection of user rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param userName String containing user name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.   
     */
    public void addUserRule(String namespace, String userName, String resource, 
        String feature, int permission, String ruleId)
    {
        // A null exception set means the rule has no profile exceptions.
        putRule(this.userRules, namespace, userName, resource, feature, permission, ruleId, null);
    }
    
    /**
     * Adds a user rule to the collection of user rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param userName String containing user name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.
     * @param profileExceptions An array of profile names that should be exemption for this 
     * entitlement rule.   
     */
    public void addUserRule(String namespace, String userName, String resource, 
        String feature, int permission, String ruleId, String[] profileExceptions)
    {
    	Set<String> profiles = new HashSet<String>();
    	// The array must be non-null, and duplicate names collapse into one entry. The set passed
    	// on is a new one, not a view of the array.
    	profiles.addAll(Arrays.asList(profileExceptions));
        putRule(this.userRules, namespace, userName, resource, feature, permission, ruleId, profiles);
    }
    
    /**
     * Adds a user rule to the collection of user rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param userName String containing user name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.
     * @param profileExceptions A set of profile names that should be exemption for this 
     * entitlement rule.   
     */
    public void addUserRule(String namespace, String userName, String resource, 
        String feature, int permission, String ruleId, Set<String> profileExceptions)
    {
        putRule(this.userRules, namespace, userName, resource, feature, permission, ruleId, profileExceptions);
    }
    
    /**
     * Adds a group rule to the collection of group rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param groupName String containing group name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.   
     */
    public void addGroupRule(String namespace, String groupName, String resource, 
        String feature, int permission, String ruleId)
    {
        putRule(this.groupRules, namespace, groupName, resource, feature, permission, ruleId, null);
    }
    
    
    /**
     * Adds a group rule to the collection of group rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param groupName String containing group name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.
     * @param profileExceptions An array of profile names that should be exemption for this 
     * entitlement rule.   
     */
    public void addGroupRule(String namespace, String groupName, String resource, 
        String feature, int permission, String ruleId, String[] profileExceptions)
    {
    	Set<String> profiles = new HashSet<String>();
    	profiles.addAll(Arrays.asList(profileExceptions));
        putRule(this.groupRules, namespace, groupName, resource, feature, permission, ruleId, profiles);
    }
    
    /**
     * Adds a group rule to the collection of group rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param groupName String containing group name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.
     * @param profileExceptions A set of profile names that should be exemption for this 
     * entitlement rule.   
     */
    public void addGroupRule(String namespace, String groupName, String resource, 
        String feature, int permission, String ruleId, Set<String> profileExceptions)
    {
        putRule(this.groupRules, namespace, groupName, resource, feature, permission, ruleId, profileExceptions);
    }
    
    
    /**
     * Adds a profile rule to the collection of profile rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param profileName String containing profile name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.
     * @param permission Integer containing permission for rule.
     * @param ruleId String containing rule id for rule.   
     */
    public void addProfileRule(String namespace, String profileName, String resource, 
        String feature, int permission, String ruleId)
    {
    	// Profile rule resources use '.' in place of '/', so "a/b/c" is stored as "a.b.c".
    	// removeProfileRule applies the same mapping so that adds and removes match. User and
    	// group rules keep the resource as given.
    	resource = resource.replace('/','.');
        putRule(this.profileRules, namespace, profileName, resource, feature, permission, ruleId, null);
    }

    
    /**
     * Removes a user rule from the collection of user rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param userName String containing user name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.   
     */
    public void removeUserRule(String namespace, String userName, String resource, String feature)
    {
        removeRule(this.userRules, namespace, userName, resource, feature);
    }
    
    /**
     * Removes a group rule from the collection of group rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param groupName String containing group name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.   
     */
    public void removeGroupRule(String namespace, String groupName, String resource, String feature)
    {
        removeRule(this.groupRules, namespace, groupName, resource, feature);
    }
    
    /**
     * Removes a profile rule from the collection of Profile rules.
     * 
     * @param namespace String containing namespace for rules.
     * @param profileName String containing profile name for rules.
     * @param resource String containing resource for rule.
     * @param feature String containing feature for rule.   
     */
    public void removeProfileRule(String namespace, String profileName, String resource, String feature)
    {
    	resource = resource.replace('/', '.');
        removeRule(this.profileRules, namespace, profileName, resource, feature);
    }
    
    /**
     * Reset the all the capabilities of the given namespace.
     * 
     * @param namespace String containing namespace for rules.
     */
    public void resetNamespace(String namespace)
    {
        // Drops the namespace and all its rules. Association maps are not touched, because they
        // are not per namespace.
        this.namespaces.remove(namespace);
        this.userRules.remove(namespace);
        this.groupRules.remove(namespace);
        this.profileRules.remove(namespace);
        log.log(100, "ESLib: Reset Cache: Namespaces {" + this.activeNamespaces + "}");
    }

    /**
     * Clears namespaces and every rule but keeps all user, group and profile associations.
     */
    public void resetAllCaches()
    {
    	this.namespaces.clear();
    	this.userRules.clear();
    	this.groupRules.clear();
    	this.profileRules.clear();
    	log.log(100, "ESLib: Reset All Caches: Namespaces {" + this.activeNamespaces+ "}");
    }
    
    /**
     * Check to see if swapping caches
     * is already in progress.
     * 
     * @return Boolean true if swap in progress.
     */
    public boolean isSwapping()
    {
        return swapping;
    }
    
    /**
     * The namespace map and the per-entity rule set are created on first use. The int permission
     * is converted by Permission.fromValue before it is stored.
     */
    private void putRule(Map<String, Map<String, MkvEntitlementRules>> ruleCollection, String namespace, 
                         String name, String resource, String feature, int permission, String ruleId,
                         Set<String> profileExceptions)
    {
        Map<String, MkvEntitlementRules> ruleSet =  ruleCollection.get(namespace);
        if ( ruleSet == null )
        {
            ruleSet = new HashMap<String, MkvEntitlementRules>();
            ruleCollection.put(namespace, ruleSet);
        }
        
        MkvEntitlementRules rules = ruleSet.get(name);
        if ( rules == null )
        {
            rules = new MkvEntitlementRules();
            ruleSet.put(name, rules);
        }
        
        rules.addRule(resource, feature, MkvEntitlementRules.Permission.fromValue(permission), ruleId, profileExceptions);
    }
    
    /**
     * Has no effect when the namespace or entity is unknown. Empty rule sets and namespace maps
     * are left in place.
     */
    private void removeRule(Map<String, Map<String, MkvEntitlementRules>> ruleCollection, String namespace, String name, String resource, String feature)
    {
        Map<String, MkvEntitlementRules> ruleSet =  ruleCollection.get(namespace);
        if ( ruleSet != null )
        {
            MkvEntitlementRules rules = ruleSet.get(name);
            if ( rules != null )
            {
                rules.removeRule(resource, feature);
            }
        }
    }

    /**
     * Get the complete list of profiles for which a
     * user may be a member; this includes profiles to
     * which the user directly belongs, as well as
     * profiles to which any groups to which the user
     * belongs may be members.
     * 
     * @param userName String containing user name.
     * 
     * @return Set of profile names for which the
     *         user may be a member.
     */
    Set<String> getProfilesForUser(String userName)
    {
        // Only the active maps are read, so data being loaded during a swap is not seen. Groups
        // are followed one level only: user to group to profile. For example, u1 directly in P2
        // and in group G1 with profiles P1 and P2 gives [P1, P2].
        final Set<String> allProfiles = new TreeSet<String>();
        Set<String> profiles;
        Set<String> groups;

        // Get profiles to which this user may be a member
        profiles = this.activeUserProfiles.get(userName);
        if (profiles != null)
            allProfiles.addAll(profiles);

        // Get groups to which this user may be a member
        groups = this.activeUserGroups.get(userName);
        if (groups != null)
        {
            // For each group, get profiles to which group
            // may be a member
            for (String groupName : groups)
            {
                profiles = this.activeGroupProfiles.get(groupName);
                if (profiles != null)
                    allProfiles.addAll(profiles);
            }
        }
        
        // Always a new sorted set and never null; an unknown user gives an empty set. Changing it
        // does not affect the cache.
        return allProfiles;
    }

}
