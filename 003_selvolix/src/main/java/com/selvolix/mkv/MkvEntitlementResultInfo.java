package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.List;

/**
 * <h2>MkvEntitlementResultInfo</h2>
 * <p>
 * This class describes entitlement information details about the match result.
 * <br>
 * Can be useful when more details than the allowed/denied
 * result are needed.
 * </p>
 */
@Keep
@KeepPublicClassMembers
public class MkvEntitlementResultInfo implements IMkvEntitlementResultInfo {

	/** All the entitlement Rule IDs that apply */
    private List<String> ruleIds;
    /** Entitlement Reason */
    private MkvEntitlementReason reason;

    /**
     * Create a new instance of <code>MkvEntitlementResultInfo</code>
     * @param ruleIds rules list
     */
    public MkvEntitlementResultInfo(final List<String> ruleIds) {
        // The list is kept by reference, not copied. addRuleId and mergeRuleIds change the
        // caller's list, so it must be mutable.
        this.ruleIds = ruleIds;
        this.reason = new MkvEntitlementReason();
    }

    /**
     * get the entitlement rule IDs
     * @return the rule IDs list
     */
    @Override
    public List<String> getRuleIds() {
        return ruleIds;
    }

    /**
     * get the reason object
     *
     * @return reason
     */
    public MkvEntitlementReason getReason() {
        return reason;
    }

    /**
     * get the reason bit field
     *
     * @return mask
     */
    @Override
    public int getReasonMask() {
        // reason is set in the constructor and never reassigned, so it is never null here.
        return reason.getReasonMask();
    }

    /**
     * add entitlement rule ID
     *
     * @param id
     */
    public void addRuleId(final String id) {
        // Throws if the rule list is null.
        ruleIds.add(id);
    }

    /**
     * set all the entitlement rule IDs that apply
     *
     * @param ids
     */
    public void setRuleIds(List<String> ids) {
        this.ruleIds = ids;
    }

    /**
     * To merge two entitlements rules lists
     *
     * @param srcRuleIds
     *            the source rules (can be null)
     */
    public void mergeRuleIds(List<String> srcRuleIds) {
        if (this.ruleIds == null) {
            // When this list is null, the source list is adopted by reference, and later adds
            // change it.
            this.ruleIds = srcRuleIds;
        } else if (srcRuleIds != null) {
            // Duplicates are kept: [a] merged with [a, b] gives [a, a, b].
            this.ruleIds.addAll(srcRuleIds);
        }
    }
}
