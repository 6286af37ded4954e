package com.selvolix.jmix.platform.entitlement;

/**
 * Verdict of an entitlement request.
 */
public enum EntitlementPermission {
    ALLOW, DENY, NOTAVAIL, PERMERROR
}
