package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvByFeatureReportQoS;
import com.selvolix.mkv.bulkentitlements.IMkvByFeatureReportRule.Permission;
import com.selvolix.mkv.bulkentitlements.IMkvByFeatureReportRule.RuleType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Implementation of a by Feature report for a user. This implementation stores all
 * the relevant rules for a user along with the profile and inherited ones.
 * <p>
 * This class is not thread safe.
 * 
 */
public class ByFeatureUserReport implements IMkvByFeatureUserReport {

  /**
   * User name this report is related too.
   */
  final String userName;
  /**
   * Contains the user's rules of the report for each resource/feature.
   */
  final Map<String, Map<String, IMkvByFeatureReportRule>> userRules;
  /**
   * Contains the group's rules of the report for each resource/feature.
   */
  final Map<String, Map<String, IMkvByFeatureReportRule>> groupRules;
  /**
   * Contains the profile rules of the report for each resource/feature.
   */
  final Map<String, Map<String, IMkvByFeatureReportRule>> profileRules;

  /**
   * Creates the user report
   * 
   * @param userName
   *          user name this report is related to
   */
  ByFeatureUserReport(final String userName) {
    this.userName = userName;
    // All three maps are keyed first by the formatted resource string and then by the feature
    // string, as storeRule builds them.
    this.userRules = new HashMap<String, Map<String, IMkvByFeatureReportRule>>();
    this.groupRules = new HashMap<String, Map<String, IMkvByFeatureReportRule>>();
    this.profileRules = new HashMap<String, Map<String, IMkvByFeatureReportRule>>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUserName() {
    return userName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<IMkvByFeatureReportRule> iterator() {
    return new RuleIterator();
  }

  /**
   * Returns true when this report has no profile rules.
   * 
   * @return true when this report has no profile rules
   */
  boolean isEmpty() {
    // User and group rules are not counted; a report holding only those is empty.
    return profileRules.size() == 0;
  }

  /**
   * Returns the profile rule stored under the given keys, when present otherwise null.
   * 
   * @param feature
   *          outer key of the profile rules map
   * @param resource
   *          inner key of the profile rules map
   * @return the rule stored under the given keys, when present otherwise null
   */
  IMkvByFeatureReportRule getRule(String feature, String resource) {
    Map<String, IMkvByFeatureReportRule> entry = profileRules.get(feature);
    if (entry != null) {
      return entry.get(resource);
    }
    return null;
  }

  /**
   * Removes the profile rule stored under the given keys
   * 
   * @param feature
   *          outer key of the profile rules map
   * @param resource
   *          inner key of the profile rules map
   */
  void removeRule(String feature, String resource) {
    Map<String, IMkvByFeatureReportRule> entry = profileRules.get(feature);
    if (entry != null) {
      entry.remove(resource);
      // Empty inner maps are dropped so that isEmpty reflects only the profile rules still
      // present.
      if (entry.size() == 0) {
        profileRules.remove(feature);
      }
    }
  }

  /**
   * Adds the rule for the given feature and resource
   * 
   * @param ruleId
   *          id of the rule providing the current entitlement
   * @param ruleType
   *          rule level
   * @param entityName
   *          name of entity the rule is related to
   * @param backendResource
   *          rule resource in backend format (one element per resource level)
   * @param feature
   *          rule feature (in case of sub-features the separator is /)
   * @param rulePermission
   *          rule permission
   * @param profileExceptions
   *          set of potential exceptions to the current entry.
   * @param ruleFiltered
   *          indicate if the rule was filtered.
   * @param qos
   *          qos of the report
   */
  void addRule(String ruleId, RuleType ruleType, String entityName, Stack<String> backendResource,
      final String feature, MkvEntitlementRules.Permission rulePermission,
      Set<String> profileExceptions, boolean ruleFiltered, MkvByFeatureReportQoS qos) {

    Permission reportPermission = Permission.fromPermission(rulePermission);

    switch (ruleType) {
      // User rules are stored without override, so the first user rule for a resource and feature
      // is kept.
      case USER_RULE:
        // simply store the rule in the user rules map.
        storeRule(userRules, ruleId, ruleType, entityName, backendResource, feature,
            reportPermission, profileExceptions, false);
        break;
      case GROUP_RULE:
        // In simplified mode user rules are not consulted and the last group rule for a resource
        // and feature wins.
        if (qos != null && qos.simplifiedReport) {
          storeRule(groupRules, ruleId, ruleType, entityName, backendResource, feature,
              reportPermission, profileExceptions, true);
          break;
        }
        /* The group rule is stored, overriding any previous one, only when no user rule matches
         * and applyGroupRule does not report a matching group rule.
         */
        if (!hasUserRule(backendResource, feature, reportPermission)
            && !applyGroupRule(backendResource, feature, reportPermission)) {
          // Because of the short-circuit &&, applyGroupRule, which can delete stored group rules,
          // runs only when no user rule matches.
          storeRule(groupRules, ruleId, ruleType, entityName, backendResource, feature,
              reportPermission, profileExceptions, true);
        }
        break;
      // Outside simplified mode profile rules use override false, so the first profile rule for a
      // resource and feature is kept.
      case PROFILE_RULE:
        /* in simplified report mode the rule is stored with the group rules, overriding any
         * previous one.
         */
        if (qos != null && qos.simplifiedReport) {
          storeRule(groupRules, ruleId, ruleType, entityName, backendResource, feature,
              reportPermission, profileExceptions, true);
        } else {
          // if the rule entry is filtered then we only add it to the report if it is an ALLOW rule.
          if (ruleFiltered && rulePermission != MkvEntitlementRules.Permission.ALLOW) {
            break;
          }
          // add the rule to the profile rules.
          storeRule(profileRules, ruleId, ruleType, entityName, backendResource, feature,
              reportPermission, profileExceptions, false);
          break;
        }
    }
  }

  /**
   * Clears all the internal information of this user report.
   */
  void clear() {
    userRules.clear();
    groupRules.clear();
    profileRules.clear();
  }

  String formatResource(Stack<String> backResource, RuleType ruleType) {
    return formatResource(backResource, backResource.size(), ruleType);
  }

  /**
   * Joins the first length elements. For stack [a, b, c] with length 2 this gives "a.b" for group
   * rules and "a/b" for profile rules. length must be between 1 and size; 0 makes get(-1) throw.
   */
  String formatResource(Stack<String> backResource, int length, RuleType ruleType) {
    String resourceStr = "";
    for (int i = 0; i < length - 1; ++i) {
      resourceStr +=
          backResource.get(i)
              + (ruleType == RuleType.PROFILE_RULE ? '/' : ".");
    }
    resourceStr += backResource.get(length - 1);
    return resourceStr;
  }

  String formatFeature(String[] feature) {
    return formatFeature(feature, feature.length);
  }

  /**
   * For ["a", "b", "c"] with length 2 this gives "a/b". length must be at least 1.
   */
  String formatFeature(String[] feature, int length) {
    String featureStr = "";
    for (int i = 0; i < length - 1; ++i) {
      featureStr += feature[i] + '/';
    }
    featureStr += feature[length - 1];
    return featureStr;
  }

  /**
   * return true when the backendResource and feature match any user rule of this report. Each
   * resource prefix and each feature prefix is tried.
   * 
   * @param backendResource
   *          resource of the rule to check
   * @param featureString
   *          feature of the rule to check
   * @param rulePermission
   *          permission of the rule to check
   * @return true when backendResource and featureString match any user rule of this report.
   */
  boolean hasUserRule(Stack<String> backendResource, String featureString,
      IMkvByFeatureReportRule.Permission rulePermission) {
    // Tries the longest resource prefix first, down to a single element. Any user rule on a prefix
    // counts, whatever its permission.
    for (int n = backendResource.size(); n > 0; --n) {
      // Prefixes are built with the '.' separator, the same form storeRule uses for user and group
      // rule keys.
      String resourceString = formatResource(backendResource, n, RuleType.GROUP_RULE);
      Map<String, IMkvByFeatureReportRule> potentialMatches = userRules.get(resourceString);

      if (potentialMatches != null) {
        // For "f/g/h" the keys tried are "f/g/h", then "f/g", then "f".
        String[] feature = featureString.split("/");
        for (int nn = feature.length; nn > 0; --nn) {

          String searchKey = formatFeature(feature, nn);
          final IMkvByFeatureReportRule matchedRule = potentialMatches.get(searchKey);
          if (matchedRule != null) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Check the permission parameter against any group rule currently stored for matching backend
   * resource and feature. If a matching rule is found, it returns true when the rule's permission
   * matches the passed one or is DENY. Each resource prefix and each feature prefix is tried.
   * 
   * @param backendResource
   *          resource of the rule to check
   * @param featureString
   *          feature of the rule to check
   * @param rulePermission
   *          permission of the rule to check
   * @return true when found a matching rule whose permission matches the passed one or is DENY.
   */

  boolean applyGroupRule(Stack<String> backendResource, String featureString,
      IMkvByFeatureReportRule.Permission rulePermission) {
    for (int n = backendResource.size(); n > 0; --n) {
      String resourceString = formatResource(backendResource, n, RuleType.GROUP_RULE);
      Map<String, IMkvByFeatureReportRule> potentialMatches = groupRules.get(resourceString);

      if (potentialMatches != null) {
        String[] feature = featureString.split("/");
        for (int nn = feature.length; nn > 0; --nn) {

          String searchKey = formatFeature(feature, nn);
          final IMkvByFeatureReportRule matchedRule = potentialMatches.get(searchKey);
          if (matchedRule != null) {
            // The most specific matching rule decides; no shorter prefix is tried after a hit.
            if (matchedRule.getPermission() == rulePermission) {
              return true;
            } else {
              return (matchedRule.getPermission() == IMkvByFeatureReportRule.Permission.DENY);
            }
          }
        }

        /* No match found on the full resource: for a Deny entitlement, stored group rules whose
         * feature matches the new one are removed */
        if (n == backendResource.size()
            && rulePermission == IMkvByFeatureReportRule.Permission.DENY) {

          // Keys are collected first and removed after the loop, because removing from
          // potentialMatches while iterating its entrySet would throw
          // ConcurrentModificationException.
          Set<String> toBeRemoved = new HashSet<String>();
          for (Map.Entry<String, IMkvByFeatureReportRule> ruleEntry : potentialMatches.entrySet()) {
            if (MkvEntitlementRules.Features.matches(ruleEntry.getKey(), featureString)) {
              toBeRemoved.add(ruleEntry.getKey());
            }
          }

          for (String feat : toBeRemoved) {
            potentialMatches.remove(feat);
          }
        }
      }
    }
    // Also reached after the DENY cleanup, so the caller then stores the new DENY rule.
    return false;
  }

  /**
   * Stores the rule in the map. A previous rule for the same resource and feature is replaced only
   * when override is set.
   * 
   * @param map
   *          rule map
   * @param ruleId
   *          rule id
   * @param ruleType
   *          rule type
   * @param entityName
   *          entity the rule resource/feature is applied to
   * @param backResource
   *          rule resource (full path)
   * @param featureString
   *          rule feature (aggregated and '/' separated)
   * @param rulePermission
   *          rule permission
   * @param profileExceptions
   *          set of potential exceptions to the entry
   * @param override
   *          whether a previous rule is replaced
   */
  void storeRule(Map<String, Map<String, IMkvByFeatureReportRule>> map, String ruleId,
      RuleType ruleType, String entityName, Stack<String> backResource, String featureString,
      Permission rulePermission, Set<String> profileExceptions, boolean override) {
    // The separator depends on ruleType: '/' for profile rules and '.' for the others.
    String resourceString = formatResource(backResource, ruleType);
    Map<String, IMkvByFeatureReportRule> resourceRules = map.get(resourceString);
    if (resourceRules == null) {
      // The inner map is created on the first rule stored for a resource.
      map.put(resourceString, resourceRules = new HashMap<String, IMkvByFeatureReportRule>());
    }
    IMkvByFeatureReportRule rule = resourceRules.get(featureString);
    // Without override the first rule stored for a resource and feature stays in place.
    if (rule == null || override) {
      resourceRules.put(
          featureString,
          new ByFeatureReportRuleImpl(ruleId, ruleType, entityName, resourceString, featureString,
              rulePermission, profileExceptions));
    }
  }

  /**
   * Iterates over all the rules representing the report.
   * 
   */
  class RuleIterator implements Iterator {

    /**
     * Starts at user rules and moves level by level through RuleType.next(); a null level ends the
     * iteration.
     */
    RuleType ruleLevel = RuleType.USER_RULE;
    Iterator<Map<String, IMkvByFeatureReportRule>> mapIterator;
    Iterator<IMkvByFeatureReportRule> ruleIterator;

    RuleIterator() {
      advance();
    }

    /**
     * Moves to next level
     */
    void advance() {
      switch (ruleLevel) {
        case USER_RULE:
          mapIterator = userRules.values().iterator();
          break;
        case GROUP_RULE:
          mapIterator = groupRules.values().iterator();
          break;
        case PROFILE_RULE:
          mapIterator = profileRules.values().iterator();
          break;
      }
      ruleIterator = null;
    }

    @Override
    public boolean hasNext() {
      /*
       * First advance in ruleIterator if it exists, otherwise move to the next map and then to
       * the next level.
       */
      boolean res = (ruleIterator != null) ? ruleIterator.hasNext() : false;

      // The recursion skips empty inner maps and empty levels until a rule is found or the levels
      // run out.
      if (!res) {
        // we have no more in this iterator, move to different one
        if (mapIterator.hasNext()) {
          ruleIterator = mapIterator.next().values().iterator();
          return hasNext();
        } else {
          ruleLevel = (ruleLevel == null) ? null : ruleLevel.next();
          if (ruleLevel == null) {
            return false;
          } else {
            advance();
            return hasNext();
          }
        }
      }
      return res;
    }

    /**
     * hasNext must be called first, since it is what sets ruleIterator.
     */
    public IMkvByFeatureReportRule nextRule() {
      return ruleIterator.next();
    }

    @Override
    public void remove() {
      // Not implemented here
    }

    @Override
    public Object next() {
      return nextRule();
    }
  }
}
