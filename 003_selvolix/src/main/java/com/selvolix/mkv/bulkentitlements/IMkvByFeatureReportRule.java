package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Set;

/**
 * Represents all the information known about a single 
 * entitlement rule. 
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvByFeatureReportRule {
	
	/**
	 * Enumerates the kinds of rules that ESLib supports. 
	 */
	public static enum RuleType {
		USER_RULE, GROUP_RULE, PROFILE_RULE;
		
		/**
		 * Returns a list of all the enum values as an array.
		 * @return A clone of the internal array of enum values.
		 */
		public static RuleType[] allValues() { 
			// Callers get an array of their own, so changing it does not affect the enum.
			return values().clone();
		}
		 
		/**
		 * Get the enum value by its current name.
		 * @param name The String form of an enum value
		 * @return The value
		 */
		public static RuleType fromName(String name) {
			// Follows Enum.valueOf: an unknown or wrongly cased name throws
			// IllegalArgumentException, and null throws NullPointerException.
			return Enum.valueOf(RuleType.class, name );
		}
		
		/**
		 * Steps through rule types user, then group, then profile; null after PROFILE_RULE marks
		 * the end of the chain.
		 */
		RuleType next() {
			switch(this) {
			case USER_RULE:
				return GROUP_RULE;
			case GROUP_RULE:
				return PROFILE_RULE;
			case PROFILE_RULE:
				return null;
			}
			return null;
		}
	}
	
	/**
	 * Enumerates the kinds of permissions that ESLib supports.
	 */
	public static enum Permission {
		DENY, ALLOW, PROFILE_EXCEPTION;
		
		/**
		 * Returns a list of all the enum values as an array.
		 * @return A clone of the internal array of enum values.
		 */
		public static Permission[] allValues() { 
			return values().clone();
		}
		 
		/**
		 * Get the enum value by its current name.
		 * @param name The String form of an enum value
		 * @return The value
		 */
		public static Permission fromName(String name) {
			return Enum.valueOf(Permission.class, name );
		}
		
		/**
		 * Converts a {@link MkvEntitlementRules.Permission}
		 * into the ByFeatureReport representation.  
		 * @param permission The permission to be converted.
		 * @return The converted permission; DENY for permissions without a counterpart.
		 */
		static Permission fromPermission(MkvEntitlementRules.Permission permission) {
			// Starts as DENY so any source constant not listed below converts to DENY; a null
			// argument throws NullPointerException at the switch.
			Permission ret = DENY;
			switch (permission) {
			case DENY:
				ret = DENY;
				break;
			case ALLOW:
				ret = ALLOW;
				break;
			case PROFILES:
				ret = PROFILE_EXCEPTION;
				break;
			}
			
			return ret;
		}
	}
	
	
	/**
	 * The rule type. {@link RuleType}
	 * @return The type.
	 */
	public RuleType getRuleType();
	
	/**
	 * <p>For a USER_RULE rule_type, the rule_id field
	 * is the user name.
	 * <p>For a GROUP_RULE rule_type, the rule_id field
	 * is the group name.
	 * <p>For a PROFILE_RULE rule_type, the 
	 * rule_id field is  the profile id.
	 * @return The rule id
	 */
	public String getId();
	
	/**
	 * The resource matched by this rule.
	 * @return	The resource string of the rule
	 */
	public String getResource();

	/**
	 * The feature matched by this rule.
	 * @return	The feature string of the rule
	 */
	public String getFeature();
	 
	/**
	 * The permission applied to matches by this rule.
	 * @return	The permission
	 */
	public Permission getPermission();
	 
	/**
	 * @return The rule name. Returns id for profile rule, or null
	 */
	public String getName();
	
	/**
	 * @return Returns the list of profile id's whose value should be overridden.
	 */
	public Set<String> getProfileExceptions();
}
