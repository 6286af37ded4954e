/*
 * Answers single entitlement queries and builds by-feature reports for one namespace, using rule
 * maps, user-to-group links and profile data held in a shared EntitlementCache. query checks the
 * feature, reads the namespace's properties, tries the manager's query cache, then evaluates user
 * rules, group rules and, for profile-aware namespaces, profile rules, merging each partial
 * MkvSingleEntitlementResult into one. report applies the same namespace checks, then gathers
 * user, group and profile rules into a ByFeatureUserReport and prunes feature paths that a DENY
 * rule covers. Every rule lookup goes through a two-level map keyed first by namespace and then by
 * entity name.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvByFeatureReportQoS;
import com.selvolix.mkv.MkvEntitlementResultInfo;
import com.selvolix.mkv.PrivateMkvEntitlementManager;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementRules.Permission;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.proguard.annotation.KeepPublicProtectedClassMemberNames;
import com.selvolix.utils.PlatformConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Keep
@KeepPublicClassMemberNames
@KeepPublicProtectedClassMemberNames
public class MkvEntitlementEngine {

	/**
	 * Prepended to every log message written by this engine so they can be told apart in the
	 * shared log.
	 */
	public static final String ESLIB_ENGINE_PREFIX= "ESLib Engine: ";
	
	@Keep
	@KeepPublicClassMemberNames
	@KeepPublicProtectedClassMemberNames
	public class MkvSingleEntitlementResult {
		
		private Permission permission;
		private MkvEntitlementResultInfo resultInfo;
		/**
		 * Stays null unless the result was built from a rule match; query reads it to decide
		 * whether profile exceptions must be evaluated.
		 */
		private Set<String> profileNames; 
		
		MkvSingleEntitlementResult(List<String> ruleIds, Permission permission){
			initialize( ruleIds, permission);
		}
		
		MkvSingleEntitlementResult(Permission permission){
			initialize(null, permission);
		}
		
		/**
		 * Copies the matched rule id when there is one, records whether the resource and feature
		 * matched exactly, and keeps a reference to the match's profile exception set rather than
		 * a copy.
		 */
		MkvSingleEntitlementResult(MkvEntitlementRules.QueryResult match){
			initialize(new ArrayList<String>(), match.permission);
			if( match.ruleId != null)
				resultInfo.addRuleId(match.ruleId);
			resultInfo.getReason().setRawFlags( match.exactResource, match.exactFeature);
			this.profileNames = match.profileExceptions;
		}
		
		/**
		 * Shared by all constructors; profileNames is reset here, so only the QueryResult
		 * constructor sets it afterwards.
		 */
		private void initialize(List<String> ruleIds, Permission permission){
			resultInfo = new MkvEntitlementResultInfo(ruleIds);
			this.permission = permission;
			this.profileNames = null;
		}
		
		public Permission getPermission(){
			return permission;
		}

		boolean isNoEntitlement(){
			return permission == Permission.NOENTITLEMENT;
		}
		
		boolean isExternal(){
			return permission == Permission.EXTERNAL;
		}
		
		/**
		 * Unions rule ids and reason flags, but the permission is simply taken from second, so the
		 * last result merged decides the permission; profile names are adopted when this has none,
		 * or added to this set otherwise.
		 */
		void mergeResult(MkvSingleEntitlementResult second){
			this.resultInfo.mergeRuleIds( second.getResultInfo().getRuleIds() );
			this.resultInfo.getReason().mergeRawFlags(second.getResultInfo().getReason());
			this.permission = second.permission;
			if( this.profileNames == null) {
				this.profileNames = second.profileNames;
			} else if( second.profileNames != null){
				this.profileNames.addAll(second.profileNames);
			}
		}

		public MkvEntitlementResultInfo getResultInfo() {
			return resultInfo;
		}
		
	}
	
	@Keep
	@KeepPublicClassMemberNames
	@KeepPublicProtectedClassMemberNames
	public static enum MkvByFeatureReportResult {
		/**
		 * Outcome of report; toString turns each value into readable text for callers.
		 */
		INVALID_FEATURE, DISABLE_NAMESPACE, EXTERNAL_NAMESPACE, OK;
		@Override
		public String toString() {
			switch (this) {
			case INVALID_FEATURE:
				return "Invalid Feature specified";
			case DISABLE_NAMESPACE:
				return "Namespace is disabled";
			case EXTERNAL_NAMESPACE:
				return "Namespace is externally delegated";
			case OK:
				return "Ok";
			}

			// Java needs a return after a switch without a default even when every enum constant
			// is covered.
			return "unknown";
		}
	};

	//=============================================================================
	// Data Members
	//=============================================================================

	Mkv				mkv;
	/**
	 * Supplies the active namespaces, the user, group and profile rule maps, the user-group map,
	 * profile lookup and the log.
	 */
	EntitlementCache cache;

	
	
	//=============================================================================
	// Construction Methods 
	//=============================================================================
	MkvEntitlementEngine(Mkv mkv, EntitlementCache cache) {
		// mkv may be null; query then skips the manager's query cache.
		this.mkv = mkv;
		this.cache  = cache;
	}

	//=============================================================================
	// Public and Overridden Methods 
	//=============================================================================
	public MkvSingleEntitlementResult query( String namespace, String user, String resource, String feature) {

		// Defaults used when the namespace is unknown: enabled, not profile aware, no external
		// source.
		String extSource = null;
		boolean isEnabled = true;
		boolean isProfileAware = false;

		// A malformed feature is rejected before any lookup, so none of the later steps see it.
		if( !MkvEntitlementRules.Features.checkValidity(feature) ) {
			return new MkvSingleEntitlementResult(MkvEntitlementRules.Permission.BADARGUMENTS);
		}
		
		MkvNamespace namespaceDescr = cache.activeNamespaces.get(namespace);
		if( namespaceDescr != null ) {
			isEnabled = namespaceDescr.isEnabled();
			isProfileAware = namespaceDescr.isProfileAware();
			extSource = namespaceDescr.getExtSource();
			cache.log.log( 100, ESLIB_ENGINE_PREFIX + "Executing eval, Namespace {"+namespace+"} Enabled {"+isEnabled+"} ProfileAware {"+isProfileAware+"} ExtSource {"+extSource +"}");
		} else {
			cache.log.log( 100, ESLIB_ENGINE_PREFIX + "Executing eval, Namespace {"+namespace+"} not found: assuming default properties");			
		}
		
		// A disabled namespace grants everything without evaluating any rule.
		if( !isEnabled) {
			return new MkvSingleEntitlementResult(Permission.ALLOW);
		}	
		
		// A null or empty external source means rules are evaluated here; otherwise the caller
		// gets EXTERNAL.
		if( extSource == null || extSource.equals("")) {
			MkvSingleEntitlementResult result = null;
			// On a cache hit the cached permission is returned as is, carrying no rule ids or
			// reason flags.
			if( mkv != null && !EntitlementSettings.isQueryCacheDisabled() ){
				MkvEntitlementPermission cacheResult = PrivateMkvEntitlementManager.getResultInQueryCache( mkv.getEntitlementManager(), namespace, user, resource, feature);

				if( cacheResult != null ) {
					cache.log.log(30, ESLIB_ENGINE_PREFIX + "Executing eval - cache result on Namespace {"+
							namespace+"} UserName {"+ user+"} Resource {"+resource+"} Feature {"+feature+"} Result {"+cacheResult+"}");
					return new MkvSingleEntitlementResult( Permission.fromEntitlementPermission(cacheResult));
				}
			}

			// Without profiles, the requested feature is checked directly against user and group
			// rules.
			if( !isProfileAware ) {
				result = evaluateUserGroups( namespace, user, resource, feature);
			}
			else {
				// With profiles, user and group rules decide only "Access" on the resource; a
				// NOENTITLEMENT there is returned unchanged.
				result = evaluateUserGroups( namespace, user, resource, "Access");
				if( !result.isNoEntitlement()) {
					
					result.getResultInfo().getReason().setMatch();

					if( feature.equals( "Access") ){
						//nothing more to do we got the result
					}					
					
					//query the profiles of these exceptions
					else if( result.profileNames != null && result.profileNames.size() != 0) {
						// The matched Access rule named profile exceptions, so those profiles
						// decide the feature instead of the user's full profile set.
						cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Executing eval on Profile Exceptions {"+result.profileNames.toString()+"}");

						boolean found = false;
						// Splits the feature into profile feature and utility, e.g. "a/b,Read"
						// gives {"a.b", "Read"} and "a/b" gives {"a.b", "Execute"}.
						String[] profileQueryData = splitFeatureQuery(feature);
						// The first exception profile that yields any entitlement wins and its
						// permission replaces the Access result; which one is first depends on the
						// set's iteration order.
						for( String profileName : result.profileNames ) {
							MkvSingleEntitlementResult profileResult = evaluateRules( cache.activeProfileRules, namespace, profileName, profileQueryData[0], profileQueryData[1]);
							if( !profileResult.isNoEntitlement()) {
								profileResult.getResultInfo().getReason().promoteToProfile();
								result.mergeResult(profileResult);
								found = true;
								break;
							}
						}
						// None of the exception profiles matched, so access is refused.
						if( ! found ) {
							result.permission = Permission.DENY;
						}
					} 
					
					//no profile exceptions: evaluate the user's profiles
					else if( result.permission == Permission.ALLOW)  {

						// Reached only when Access was allowed without exceptions; because
						// mergeResult takes the second permission, an ALLOW merged with a
						// NOENTITLEMENT profile result ends as NOENTITLEMENT.
						MkvSingleEntitlementResult profileResult = evaluateProfiles( namespace, user, feature);
						if( !profileResult.isNoEntitlement()) {
							profileResult.getResultInfo().getReason().setMatch();
							profileResult.getResultInfo().getReason().promoteToProfile();
						}
						result.mergeResult(profileResult);
					} 
				}
			}
				
			return result;
		}
		else {
			return new MkvSingleEntitlementResult(Permission.EXTERNAL);
		}
	}
	

	/**
	 * feature may be null, in which case the feature check and the DENY pruning below are skipped.
	 */
	public MkvByFeatureReportResult report(String namespace, String user,
			String feature, MkvByFeatureReportQoS qos, ByFeatureReportImpl result) {

		String extSource = null;
		boolean isEnabled = true;
		boolean isProfileAware = false;
		
		if (feature != null && !MkvEntitlementRules.Features.checkValidity(feature)) {
			return MkvByFeatureReportResult.INVALID_FEATURE;
		}
		
		MkvNamespace namespaceDescr = cache.activeNamespaces.get(namespace);
		if( namespaceDescr != null ) {
			isEnabled = namespaceDescr.isEnabled();
			isProfileAware = namespaceDescr.isProfileAware();
			extSource = namespaceDescr.getExtSource();
			cache.log.log( 100, ESLIB_ENGINE_PREFIX + "Executing report, Namespace {"+namespace+"} not found: assuming default properties");						
		}
		
		// Disabled or externally delegated namespaces produce no report entries, only the matching
		// status.
		if (!isEnabled) {
			return MkvByFeatureReportResult.DISABLE_NAMESPACE;
		}
		if (extSource != null && !extSource.equals("")) {
			return MkvByFeatureReportResult.EXTERNAL_NAMESPACE;
		}

		// Reuses the user's report entry if result already has one, so repeated calls add to the
		// same entry.
		ByFeatureUserReport userReport = result.getOrCreateUserReport(user);
		
		// Profile-aware namespaces report user and group rules only for "Access"; feature-level
		// detail comes from profiles.
		collectUserReport( namespace, user, isProfileAware ? "Access" : feature, qos, userReport);

		if( isProfileAware ) {
			collectProfileReport( namespace, user, feature, qos, userReport);			
			// Walks from the feature up through its parents; at the first DENY rule it removes
			// that rule and every ancestor's rule for the same utility, e.g. a DENY at "a/b" with
			// utility "Read" removes "a/b" and "a". Slashes are kept here because parentFeature
			// splits on '/'.
			if( (qos == null || !qos.simplifiedReport ) && feature != null){
				String[] profileQueryData = splitFeature(feature, false);				
				String featureToSearch = profileQueryData[0];
				do {
					IMkvByFeatureReportRule rule = userReport.getRule(featureToSearch, profileQueryData[1]);
					if( rule != null && rule.getPermission() == IMkvByFeatureReportRule.Permission.DENY) {
						do {
							userReport.removeRule(featureToSearch, profileQueryData[1]);
							featureToSearch = parentFeature( featureToSearch);
						} while( featureToSearch != null);
						break;
					}
					featureToSearch = parentFeature( featureToSearch);
				} while( featureToSearch != null);
					
			}

			// When a specific feature was asked and nothing remains, the user's entry is cleared.
			if( userReport.isEmpty() && feature != null) {
				userReport.clear();
			}
		}
		
		return MkvByFeatureReportResult.OK;
	}

	/**
	 * User rules are checked first; group rules are consulted only when the user has no rule of
	 * its own.
	 */
	private MkvSingleEntitlementResult evaluateUserGroups( String namespace, String user, String resource, String feature){
		MkvSingleEntitlementResult result = evaluateRules(cache.activeUserRules, namespace, user, resource, feature);
		Set<String> foundGroups = null;
		
		if( result.isNoEntitlement() ) {
			foundGroups = cache.activeUserGroups.get(user);

			if( foundGroups != null) {
				for( String groupName : foundGroups ) {
					// The first matching group sets the permission; a later group with a different
					// permission turns the result into DENY and stops the search, e.g. groups
					// granting ALLOW and then DENY end as DENY.
					MkvSingleEntitlementResult groupResult = evaluateRules(cache.activeGroupRules, namespace, groupName, resource, feature);
					if( !groupResult.isNoEntitlement()) {		
						groupResult.getResultInfo().getReason().setMatch();
						groupResult.getResultInfo().getReason().promoteToGroup();
						if( !result.isNoEntitlement() && groupResult.permission != result.permission) {
							result.mergeResult(groupResult);
							result.permission = Permission.DENY;
							break;
						}
						else {
							result.mergeResult(groupResult);
						}
					}
				}
			}
		} else {
			// A direct user rule matched, so the reason is marked as a match without looking at
			// groups.
			result.getResultInfo().getReason().setMatch();
		}

		cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Executing UserGroup eval on Namespace {"+namespace+"} UserName {"+user+
				"} Feature {"+feature+"} Result {"+result.permission.name()+"} RuleIds {"+PlatformConnection.toDisplayString(result.getResultInfo().getRuleIds()) + "} SearchedGroups: {"+ PlatformConnection.toDisplayString(foundGroups) +"}");

		return result;
	}
	
	/**
	 * Combines every profile of the user with the same conflict rule as groups: agreeing profiles
	 * merge, the first disagreement forces DENY.
	 */
	private MkvSingleEntitlementResult evaluateProfiles( String namespace, String user, String feature){

		Set<String> allProfiles = cache.getProfilesForUser(user);
		String[] profileQueryData = splitFeatureQuery(feature);
		MkvSingleEntitlementResult result = new MkvSingleEntitlementResult(Permission.NOENTITLEMENT);
		
		// getProfilesForUser must return a non-null set, since it is iterated without a check.
		for( String profileName : allProfiles ) {
			MkvSingleEntitlementResult profileResult = evaluateRules( cache.activeProfileRules, namespace, profileName, profileQueryData[0], profileQueryData[1]);
			if( profileResult.isNoEntitlement())
				continue;
			if( !result.isNoEntitlement() && profileResult.permission != result.permission) {
				//we have an exception
				result.mergeResult(profileResult);
				result.permission = Permission.DENY;
				break;
			}
			else {
				profileResult.getResultInfo().getReason().setMatch();
				result.mergeResult(profileResult);
			}
		}
		
		cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Executing Profile eval on Namespace {"+namespace+"} UserName {"+user+
				"} Feature {"+feature+"} Result {"+result.permission.name()+"} RuleIds {"+PlatformConnection.toDisplayString(result.getResultInfo().getRuleIds()) + "} SearchedProfiles: {"+ PlatformConnection.toDisplayString(allProfiles) +"}");
		
		return result;
	}
	
	/**
	 * Looks up the namespace's rules for one entity (user, group or profile name); a missing
	 * namespace or entity gives NOENTITLEMENT so callers fall through to the next source.
	 */
	private MkvSingleEntitlementResult evaluateRules(Map<String, Map<String, MkvEntitlementRules>> cachedRules, String namespace, String entity, String resource, String feature) {
	
		Map<String, MkvEntitlementRules> ruleSet = cachedRules.get(namespace);
		if( ruleSet == null ) {
			cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Failed, namespace not found while executing eval on Namespace {"+namespace+"} Entity {"+entity+"} Resource {"+resource+"} Feature {"+feature+"}");
			return new MkvSingleEntitlementResult(Permission.NOENTITLEMENT);
		}
		
		MkvEntitlementRules rules = ruleSet.get(entity);
		if( rules == null ) {
			cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Failed, entity not found while executing eval on Namespace {"+namespace+"} Entity {"+entity+"} Resource {"+resource+"} Feature {"+feature+"}");
			return new MkvSingleEntitlementResult(Permission.NOENTITLEMENT);
		}
			
		MkvEntitlementRules.QueryResult match = rules.query(resource, feature);
		
		cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Executing eval on Namespace {"+namespace+"} Entity {"+entity+"} Resource {"+resource+"} Feature {"+feature+"} Result {"+match.permission+"} RuleIds {"+match.ruleId+"}");
		
		return new MkvSingleEntitlementResult(match);
	}
	
	/**
	 * Unlike evaluation, all user and group rules are collected, with no short cut when the user
	 * has its own rules; each is tagged with its rule type.
	 */
	private void collectUserReport(String namespace, String user, String feature, MkvByFeatureReportQoS qos, ByFeatureUserReport report) {
		Set<String> foundGroups = null;
				
		collectRules( cache.activeUserRules, namespace, user, IMkvByFeatureReportRule.RuleType.USER_RULE, user, null, feature, qos, report);
		
		foundGroups = cache.activeUserGroups.get(user);
		if( foundGroups != null) {
			for( String groupName : foundGroups ) {
				collectRules(cache.activeGroupRules, namespace, user, IMkvByFeatureReportRule.RuleType.GROUP_RULE, groupName, null, feature, qos, report);
			}
		}

		cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Executing ByFeatureReport on Namespace {"+namespace+"} UserName {"+user+
				"} Feature {"+feature+"} SearchedGroups: {"+ PlatformConnection.toDisplayString(foundGroups) +"}");
	}
	
	/**
	 * Profile rules use the dotted feature and a separate utility, so the feature is split before
	 * collecting.
	 */
	private void collectProfileReport(String namespace, String user, String feature, MkvByFeatureReportQoS qos, ByFeatureUserReport report) {
		String[] profileQueryData = splitFeatureQuery(feature);		
		Set<String> allProfiles = cache.getProfilesForUser(user);	
		for( String profileName : allProfiles ) {
			collectRules(cache.activeProfileRules, namespace, user, IMkvByFeatureReportRule.RuleType.PROFILE_RULE, profileName, profileQueryData[0], profileQueryData[1], qos, report);			
		}
		
		cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Executing Profile ByFeatureReport on Namespace {"+namespace+"} UserName {"+user+
				"} Feature {"+feature+"} SearchedProfiles: {"+ PlatformConnection.toDisplayString(allProfiles) +"}");
	}
	
	/**
	 * A missing namespace or entity only logs and returns, leaving the report unchanged.
	 */
	private void collectRules( Map<String, Map<String, MkvEntitlementRules>> cachedRules, String namespace, String userName, IMkvByFeatureReportRule.RuleType type, String entity, String featureFilter, String utilityFilter, MkvByFeatureReportQoS qos, ByFeatureUserReport report) {
		
		Map<String, MkvEntitlementRules> ruleSet = cachedRules.get(namespace);
		if( ruleSet == null ) {
			cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Failed, namespace not found while executing ByFeatureReport on Namespace {"+namespace+"} UserName {"+userName+"} Entity {"+entity+"} ResourceFilter {"+featureFilter+"} FeatureFilter {"+utilityFilter+"}");
			return;
		}
		
		MkvEntitlementRules rules = ruleSet.get(entity);
		if( rules == null ) {
			cache.log.log( 30, ESLIB_ENGINE_PREFIX + "Failed, entity not found while executing ByFeatureReport on Namespace {"+namespace+"} UserName {"+userName+"} Entity {"+entity+"} ResourceFilter {"+featureFilter+"} FeatureFilter {"+utilityFilter+"}");			
			return;
		}
			
		rules.report( userName, type, entity, featureFilter, utilityFilter, qos, report);
	}
	
	private String[] splitFeatureQuery( String queryFeature) {
		return splitFeature( queryFeature, true);
	}
	
	/**
	 * Splits at the last comma into feature and utility, defaulting the utility to "Execute"; a
	 * null input gives {null, "Execute"}.
	 */
	private String[] splitFeature( String queryFeature, boolean replaceSeparators) {
		String feature = queryFeature;
		String utility = "Execute";
		if( queryFeature != null ) {
			int i = queryFeature.lastIndexOf(',');
			if( i >= 0 ) {
				feature = queryFeature.substring(0, i);
				utility = queryFeature.substring(i+1);
			}			
			if( replaceSeparators ) {
				// Only the feature part is converted from '/' to '.' separators.
				feature = feature.replace('/', '.');
			}
		}
		return new String[] {feature, utility};
	}

	/**
	 * Returns the path before the last '/', e.g. "a/b" gives "a"; a name with no slash or only a
	 * leading one gives null, which ends the loops in report.
	 */
	private String parentFeature(String feature) {
		int i = feature.lastIndexOf("/");
		if( i > 0 )
			return feature.substring(0,i);
		return null;
	}
}
