/*
 * Holds entitlement rules as a tree keyed by dot-separated resource levels, where each node keeps
 * a sorted map from feature path to rule data. Adding and removing rules walks down from the root
 * one level at a time. A query walks the same path, falling back to a "*" child when the exact
 * child yields nothing, and offers matching rules to a QueryResult that keeps the most specific
 * one. A report walks the whole tree or one resource path and hands each matching rule to a user
 * report.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvByFeatureReportQoS;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementRules {
	/**
	 * Payload of one rule; copyFrom shares the profile exception set by reference rather than
	 * copying it.
	 */
	class RuleData {
		String ruleId;
		Permission permission;
		Set<String> profileExceptions;

		RuleData(String ruleId, Permission permission) {
			assign(ruleId, permission, null);
		}

		RuleData(String ruleId, Permission permission,
				Set<String> profileExceptions) {
			assign(ruleId, permission, profileExceptions);
		}

		private void assign(String ruleId, Permission permission,
				Set<String> profileExceptions) {
			this.ruleId = ruleId;
			this.permission = permission;
			this.profileExceptions = profileExceptions;
		}

		void copyFrom(RuleData data) {
			assign(data.ruleId, data.permission, data.profileExceptions);
		}
	}

	/**
	 * Best match so far during a query; it starts as NOENTITLEMENT with both priorities at zero,
	 * so the first rule offered is always accepted.
	 */
	class QueryResult extends RuleData {
		private int bestResourcePriority = 0;
		private int bestFeaturePriority = 0;

		public boolean exactResource;
		public boolean exactFeature;

		QueryResult() {
			super(null, Permission.NOENTITLEMENT, null);
		}

		/**
		 * Accepts a rule that sits deeper in the resource tree, or one at the same depth with more
		 * feature segments; ties are rejected. Example: holding depth 1 with feature a, an offer
		 * at depth 1 with a/b is taken, but one at depth 0 with a/b/c is not.
		 */
		boolean offer(RuleData data, int resourcePriority, int featurePriority,
				boolean exactResource, boolean exactFeature) {
			if (resourcePriority > bestResourcePriority) {
				bestResourcePriority = resourcePriority;
				bestFeaturePriority = featurePriority;
				super.copyFrom(data);
				this.exactResource = exactResource;
				this.exactFeature = exactFeature;
				return true;
			}
			if (resourcePriority == bestResourcePriority
					&& featurePriority > bestFeaturePriority) {
				bestResourcePriority = resourcePriority;
				bestFeaturePriority = featurePriority;
				super.copyFrom(data);
				this.exactResource = exactResource;
				this.exactFeature = exactFeature;
				return true;
			}
			return false;
		}

		boolean isNoEntitlement() {
			return permission == Permission.NOENTITLEMENT;
		}
	}

	@Keep
	@KeepPublicClassMemberNames
	public enum Permission {
		NOENTITLEMENT(-1), BADARGUMENTS(-2), DENY(0), ALLOW(1), PROFILES(2), EXTERNAL(
				255);

		private int value;

		Permission(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown numbers fall back to NOENTITLEMENT; -2 has no case, so BADARGUMENTS is not
		 * produced here.
		 */
		static Permission fromValue(int value) {
			switch (value) {
			case 0:
				return DENY;
			case 1:
				return ALLOW;
			case -1:
				return NOENTITLEMENT;
			case 2:
				return PROFILES;
			case 255:
				return EXTERNAL;
			default:
				return NOENTITLEMENT;
			}
		}

		static Permission fromEntitlementPermission(MkvEntitlementPermission perm) {
			// Codes not listed map to DENY.
			switch (perm.intValue()) {
			case MkvEntitlementPermission.ALLOW_code:
				return ALLOW;
			case MkvEntitlementPermission.DENY_code:
				return DENY;
			case MkvEntitlementPermission.NOTAVAIL_code:
				return NOENTITLEMENT;
			case MkvEntitlementPermission.PERMERROR_code:
				return BADARGUMENTS;
			case MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL_code:
				return EXTERNAL;
			default:
				return DENY;
			}
		}
	}

	@Keep
	@KeepPublicClassMemberNames
	static class Features {
		public static final char FEATURE_SEP = '/';
		public static final char WORKFLOW_SEP = ',';

		public static final String ALL = "*";
		public static final String EXECUTE = "Execute";
		public static final String ACCESS = "Access";

		public static boolean checkValidity(String feature) {
			return feature.equalsIgnoreCase(ALL) || feature.indexOf("*") == -1;
		}

		/**
		 * Compares only the top segment, the text before the first '/'; when there is no '/', or
		 * it sits at index 0, the whole string is used. Example: a/b and a/c are compatible, while
		 * a/b and ab are not.
		 */
		public static boolean checkCompatibility(String feature, String other) {
			if (feature.equalsIgnoreCase(ALL) || other.equalsIgnoreCase(ALL)) {
				return true;
			}
			int idx1 = feature.indexOf(FEATURE_SEP);
			if (idx1 <= 0)
				idx1 = feature.length();
			String sub1 = feature.substring(0, idx1);
			int idx2 = other.indexOf(FEATURE_SEP);
			if (idx2 <= 0)
				idx2 = other.length();
			String sub2 = other.substring(0, idx2);
			return sub1.equals(sub2);
		}

		public static boolean matches(String feature, String other) {
			if (feature.equalsIgnoreCase(ALL) || other.equalsIgnoreCase(ALL)) {
				return true;
			}
			// True when other is the feature itself or a whole-segment prefix of it: a/b matches
			// a, but ab does not match a, since ab/ does not start with a/.
			return (feature + FEATURE_SEP).startsWith(other + FEATURE_SEP);
		}

		/**
		 * Counts segments, one more than the number of '/': a/b/c gives 3, and "*" gives 1.
		 */
		public static int computePriority(String feature) {
			int count = 1;
			for (int i = 0; i < feature.length(); ++i) {
				if (feature.charAt(i) == FEATURE_SEP) {
					++count;
				}
			}
			return count;
		}
	}

	/**
	 * Child nodes keyed by the next resource level; "*" is an ordinary key here, which queries
	 * fall back to.
	 */
	private Map<String, MkvEntitlementRules> children = new HashMap<String, MkvEntitlementRules>();
	private TreeMap<String, RuleData> rules = new TreeMap<String, RuleData>();

	MkvEntitlementRules() {
	}

	public void addRule(String resource, String feature, Permission permission,
			String ruleId) {
		addRule(resource, feature, permission, ruleId, null);
	}

	/**
	 * A rule for the same resource and feature replaces the earlier one, because the node's map is
	 * overwritten by key.
	 */
	public void addRule(String resource, String feature, Permission permission,
			String ruleId, Set<String> profileExceptions) {
		String[] levels = splitResource(resource);
		RuleData data = new RuleData(ruleId, permission, profileExceptions);
		insertRule(levels, feature, data, levels.length);
	}

	/**
	 * Removing an absent rule does nothing; nodes left with no rules and no children are pruned on
	 * the way back up.
	 */
	public void removeRule(String resource, String feature) {
		String[] levels = splitResource(resource);
		removeRuleAt(levels, feature, levels.length);
	}

	/**
	 * Returns NOENTITLEMENT with a null rule id when no rule matches.
	 */
	public QueryResult query(String resource, String feature) {
		String[] levels = splitResource(resource);
		QueryResult result = new QueryResult();
		collectMatches(levels, feature, levels.length, result);
		return result;
	}

	public void report(String userName, IMkvByFeatureReportRule.RuleType type, String entity,
			String resourceFilter, String featureFilter,
			MkvByFeatureReportQoS qos, ByFeatureUserReport userReport) {
		String[] ressourceFilterSplit = resourceFilter != null ? splitResource(resourceFilter)
				: null;
		reportTo(userName, type, entity, new Stack<String>(),
				ressourceFilterSplit, featureFilter, qos, userReport, 0);
	}

	/**
	 * Trailing "*" levels are dropped, so a.b.*.* becomes [a, b] and "*" becomes an empty array,
	 * which addresses the root; a "*" in the middle is kept as a level.
	 */
	private String[] splitResource(String resource) {
		String[] levels = resource.split("\\.");
		int i = levels.length - 1;
		for (; i >= 0; --i) {
			if (!levels[i].equalsIgnoreCase(Features.ALL)) {
				break;
			}
		}
		return i + 1 != levels.length ? Arrays.copyOf(levels, i + 1) : levels;
	}

	private void insertRule(String[] levels, String feature, RuleData data,
			int depth) {
		if (depth == 0) {
			rules.put(feature, data);
		} else {
			String currentLevel = levels[levels.length - depth];
			MkvEntitlementRules rest = children.get(currentLevel);
			if (rest == null) {
				rest = new MkvEntitlementRules();
				children.put(currentLevel, rest);
			}
			--depth;
			rest.insertRule(levels, feature, data, depth);
		}
	}

	private void removeRuleAt(String[] levels, String feature, int depth) {
		if (depth == 0) {
			rules.remove(feature);
		} else {
			String currentLevel = levels[levels.length - depth];
			MkvEntitlementRules rest = children.get(currentLevel);
			if (rest != null) {
				// first go all the way down
				--depth;
				rest.removeRuleAt(levels, feature, depth);
				// then clean up on the way back...
				if (rest.children.size() == 0 && rest.rules.size() == 0) {
					children.remove(currentLevel);
				}
			}
		}
	}

	/**
	 * Only keys at or before feature can be its prefixes, so keys are scanned in descending order.
	 * Keys with a different top segment are skipped. Returns true if any rule
	 * offered from this subtree was accepted.
	 */
	private boolean collectMatches(String[] levels, String feature, int depth,
			QueryResult result) {
		boolean found = false;
		// For feature a/b/c the keys a/b/c, a/b and a come in that order, so the most specific
		// match at this node is offered first and the loop stops once an offer is accepted.
		NavigableMap<String, RuleData> view = rules.headMap(feature, true);
		NavigableSet<String> keys = view.descendingKeySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext() && !found) {
			String key = iter.next();
			if (!Features.checkCompatibility(feature, key)) {
				continue;
			}
			if (Features.matches(feature, key)) {
				RuleData data = view.get(key);
				// The resource priority is the number of levels already consumed, so offer prefers
				// a rule one level deeper over a shallower one, whatever the feature length.
				found = result.offer(data, levels.length - depth,
						Features.computePriority(key), depth == 0,
						feature.equals(key));
			}
		}
		if (!found) {
			// Fall back to a global wildcard rule, if one is present at this level.
			RuleData data = rules.get(Features.ALL);
			if (data !=null) {
				found = result.offer(data, levels.length - depth, Features.computePriority(Features.ALL), depth == 0, feature.equals(Features.ALL));
			}
		}
		if (depth == 0) {
			return found;
		}
		String currentLevel = levels[levels.length - depth];
		boolean processWildcardNode;
		MkvEntitlementRules rest = children.get(currentLevel);
		processWildcardNode = rest == null;
		// The exact child is preferred; the "*" child is searched only when the exact child is
		// missing or accepted nothing. Example: with rules under a.* and a.b, query a.c follows
		// the "*" branch, while query a.b does not if a.b's rule matches.
		if (!processWildcardNode) {
			if (rest.collectMatches(levels, feature, depth - 1, result)) {
				found = true;
			} else {
				processWildcardNode = true;
			}
		}
		if (processWildcardNode) {
			rest = children.get(Features.ALL);
			if (rest != null) {
				found |= rest.collectMatches(levels, feature, depth - 1, result);
			}
		}
		return found;
	}

	private void reportTo(String userName, IMkvByFeatureReportRule.RuleType type, String entity,
			Stack<String> resource, String[] resourceFilter,
			String featureFilter, MkvByFeatureReportQoS qos,
			ByFeatureUserReport userReport, int depth) {
		boolean found = false;
		Iterator<String> iter = rules.keySet().iterator();
		// Only keys sorting at or before the filter are visited, so the filter a/b reports rules
		// for a/b, a and "*", but not a rule for a/b/c.
		if (featureFilter != null) {
			NavigableMap<String, RuleData> view = rules.headMap(featureFilter, true);
			NavigableSet<String> keys = view.descendingKeySet();
			iter = keys.iterator();

		}
		while (iter.hasNext() && !found) {
			String key = iter.next();
			if (featureFilter != null && !Features.checkCompatibility(featureFilter, key)) {
				continue;
			}

			if (featureFilter != null && !Features.matches(featureFilter, key)) {
				continue;
			}
			userReport.addRule(rules.get(key).ruleId, type, entity, resource,
					key, rules.get(key).permission,
					rules.get(key).profileExceptions,
					resourceFilter == null, qos);
		}

		if (resourceFilter == null) {
			// report on all children in the tree
			for (Map.Entry<String, MkvEntitlementRules> rest : children.entrySet()) {
				// The stack holds the resource path from the root to the current node; push and
				// pop keep it balanced across siblings.
				resource.push(rest.getKey());
				rest.getValue().reportTo(userName, type, entity,
						resource, resourceFilter, featureFilter, qos,
						userReport, ++depth);
				resource.pop();
			}
		} else if (depth < resourceFilter.length) {
			String key = resourceFilter[depth];
			MkvEntitlementRules rest = children.get(key);
			if (rest != null) {
				resource.push(key);
				rest.reportTo(userName, type, entity,
						resource, resourceFilter, featureFilter, qos,
						userReport, ++depth);
				resource.pop();
			}
		}

	}
}
