package com.selvolix.mkv.bulkentitlements;

import com.selvolix.utils.PlatformConnection;

import java.util.Set;

/**
 * Structure for storing entitlement information on a particular resource.
 *
 *
 */
public class EntitlementRecord {

  /**
   * Kind of record.
   */
  public static enum RecordKind {
    /**
     * Record of ASSOCIATION type.
     */
    ASSOCIATION,
    /**
     * Record of RULE type.
     */
    RULE
  };

  /**
   * Kind of the record.
   */
  private final RecordKind kind;

  /**
   * Entity name associated with the record.
   */
  private String entity;
  /**
   * Profile id.
   */
  private int profileId;
  /**
   * Association type.
   */
  private MkvEntitlementCacheChangeOp.AssociationType associationType;
  /**
   * User group.
   */
  private int userGroup;
  /**
   * User group name.
   */
  private String userGroupName;
  /**
   * Namespace for the resource.
   */
  private String namespace;
  /**
   * ID of the resource.
   */
  private String resource;
  /**
   * Feature of the resource.
   */
  private String feature;
  /**
   * Permission type.
   */
  private int permission;
  /**
   * Id of the rule.
   */
  private String ruleId;
  /**
   * Profile names.
   */
  private Set<String> profileNames;
  /**
   * Set of profile ids whose names are still missing.
   */
  private Set<Integer> missingProfileIds;

  /**
   * Creates a new instance of the EntitlementRecord.
   *
   * @param entity
   *          entity name associated with the record.
   * @param profileId
   *          profile id.
   * @param associationType
   *          association type
   */
  public EntitlementRecord(final String entity, final int profileId,
      final MkvEntitlementCacheChangeOp.AssociationType associationType) {
    // Association records leave all rule fields at null or 0, including both profile sets.
    this.kind = RecordKind.ASSOCIATION;
    this.entity = entity;
    this.profileId = profileId;
    this.associationType = associationType;
  }

  /**
   * Creates a new instance of the EntitlementRecord.
   *
   * @param userGroup
   *          user group id
   * @param userGroupName
   *          user group name
   * @param namespace
   *          name of the namespace for the resource
   * @param resource
   *          resource name.
   * @param feature
   *          feature of the resource.
   * @param permission
   *          permission type.
   * @param id
   *          id of the rule.
   * @param profileNames
   *          Set where the profile names found querying for missing profile id will be stored.
   * @param missing
   *          Set of profile ids that have not been found querying for profile names.
   */
  public EntitlementRecord(final int userGroup, final String userGroupName,
      final String namespace, final String resource, final String feature, int permission,
      final String id, Set<String> profileNames, Set<Integer> missing) {
    // The two sets are stored by reference, so markProfileFound changes the caller's sets.
    this.kind = RecordKind.RULE;
    this.userGroup = userGroup;
    this.userGroupName = userGroupName;
    this.namespace = namespace;
    this.resource = resource;
    this.feature = feature;
    this.permission = permission;
    this.ruleId = id;
    this.profileNames = profileNames;
    this.missingProfileIds = missing;
  }

  /**
   * marks profile name as found (and remove from missing set.
   * 
   * @param profileId
   *          profile id of missing profile
   * @param profileName
   *          profile name of missing profile
   * @return true when all profile names are found.
   */
  public boolean markProfileFound(int profileId, String profileName) {
    // Only valid on RULE records, since association records have no missing set. An id that is not
    // missing adds no name. The result is true whenever no ids remain missing, including after an
    // unknown id.
    if (missingProfileIds.contains(profileId)) {
      profileNames.add(profileName);
      missingProfileIds.remove(profileId);
    }
    return missingProfileIds.size() == 0;
  }

  /**
   * Returns kind of record.
   *
   * @return kind of record.
   */
  public RecordKind getKind() {
    return kind;
  }

  /**
   * Returns entity name associated with the record.
   *
   * @return entity name associated with the record.
   */
  public String getEntity() {
    return entity;
  }

  /**
   * Returns profile id.
   *
   * @return profile id.
   */
  public int getProfileId() {
    return profileId;
  }

  /**
   * Returns association type.
   *
   * @return association type.
   */
  public MkvEntitlementCacheChangeOp.AssociationType getAssociationType() {
    return associationType;
  }

  /**
   * Returns id of the user group.
   *
   * @return id of the user group.
   */
  public int getUserGroup() {
    return userGroup;
  }

  /**
   * Returns name of the user group.
   *
   * @return name of the user group.
   */
  public String getUserGroupName() {
    return userGroupName;
  }

  /**
   * Returns name of the namespace for the resource.
   *
   * @return name of the namespace for the resource.
   */
  public String getNamespace() {
    return namespace;
  }

  /**
   * Returns id of the resource.
   *
   * @return id of the resource.
   */
  public String getResource() {
    return resource;
  }

  /**
   * Returns feature of the resource.
   *
   * @return feature of the resource.
   */
  public String getFeature() {
    return feature;
  }

  /**
   * Returns permission type.
   *
   * @return permission type.
   */
  public int getPermission() {
    return permission;
  }

  /**
   * Returns rule id.
   *
   * @return rule id.
   */
  public String getRuleId() {
    return ruleId;
  }

  /**
   * Returns profile names. 
   *
   * @return profile names.
   */
  public Set<String> getProfileNames() {
    return profileNames;
  }


  @Override
  public String toString() {
    // Each kind prints only the fields its constructor sets.
    switch (kind) {
      case RULE:
        return "Rule EntityType: " + userGroup + ", EntityName: " + userGroupName + ", Namespace: "
            + namespace + ", Resource: " + resource + ", Feature: " + feature + ", Permission: "
            + permission + ", RuleId: " + ruleId + ", ProfileNames: "
            + PlatformConnection.format(profileNames) + ", MissingProfileIds: "
            + PlatformConnection.format(missingProfileIds);
      case ASSOCIATION:
        return "Association Type: " + associationType + ", Entity: " + entity
            + ", MissingProfileIds: " + profileId;
    }
    return "";
  }

}
