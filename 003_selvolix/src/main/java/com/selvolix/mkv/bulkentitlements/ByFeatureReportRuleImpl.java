/*
 * Holder, fixed at construction, for one rule line of a by-feature report: the rule id and type,
 * the entity it came from, the resource and feature it covers, its permission and its profile
 * exceptions.
 */
package com.selvolix.mkv.bulkentitlements;

import java.util.Set;

public class ByFeatureReportRuleImpl implements IMkvByFeatureReportRule {

	final RuleType ruleType;
	final String entity;
	final String id;
	final String resource;
	final String feature;
	final Permission permission;
	final Set<String> profileExceptions;

	/**
	 * The id comes first in the argument list, before the type and the entity.
	 */
	ByFeatureReportRuleImpl(String id, RuleType type, String entity,
			String resource, String feature, Permission permission,
			Set<String> profileExceptions) {
		this.ruleType = type;
		this.entity = entity;
		this.id = id;
		this.resource = resource;
		this.feature = feature;
		this.permission = permission;
		this.profileExceptions = profileExceptions;
	}

	@Override
	public RuleType getRuleType() {
		return ruleType;
	}

	@Override
	public String getName() {
		return entity;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getResource() {
		return resource;
	}

	@Override
	public String getFeature() {
		return feature;
	}

	@Override
	public Permission getPermission() {
		return permission;
	}

	@Override
	public Set<String> getProfileExceptions() {
		// Returns the same set given to the constructor, so later changes to that set show here.
		return profileExceptions;
	}
}
