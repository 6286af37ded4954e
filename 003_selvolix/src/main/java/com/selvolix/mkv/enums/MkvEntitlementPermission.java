/*
 * Represents the outcome of an entitlement check as one of five shared instances coded 100 to 104.
 * get turns a raw code back into its instance, and getReasonString turns an instance into a reason
 * text of the form number, colon, description. The two directions do not mirror each other,
 * because several outcomes share one reason text.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

/**
 * Defines the result of entitlement permissions
 */

@Keep
@KeepPublicClassMembers
public class MkvEntitlementPermission {

        public static final int ALLOW_code 					= 100;
        public static final int DENY_code 					= 101;
        public static final int NOTAVAIL_code 				= 102;
        public static final int PERMERROR_code 				= 103;
        public static final int EXT_SOURCE_NOTAVAIL_code 	= 104;

        public static final MkvEntitlementPermission ALLOW = new MkvEntitlementPermission(
                                                                   100,
                                                                   "ALLOW");
        public static final MkvEntitlementPermission DENY = new MkvEntitlementPermission(
                                                                   101,
                                                                   "DENY");
        public static final MkvEntitlementPermission NOTAVAIL = new MkvEntitlementPermission(
                                                                   102,
                                                                   "NOTAVAIL");
        public static final MkvEntitlementPermission PERMERROR = new MkvEntitlementPermission(
                                                                   103,
                                                                   "PERMERROR");
        public static final MkvEntitlementPermission EXT_SOURCE_NOTAVAIL = new MkvEntitlementPermission(
                                                                   104,
                                                                   "EXT_SOURCE_NOTAVAIL");

        public int intValue() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }

		/**
		 * Returns null rather than a default for any code outside 100 to 104, so callers must
		 * check the result before calling methods on it.
		 */
		public static MkvEntitlementPermission get(int permission) {
			switch (permission) {
			case 100:
				return MkvEntitlementPermission.ALLOW;
			case 101:
				return MkvEntitlementPermission.DENY;
			case 102:
				return MkvEntitlementPermission.NOTAVAIL;
			case 103:
				return MkvEntitlementPermission.PERMERROR;
			case 104:
				return MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL;
			}
			return null;
		}

		/**
		 * Chooses the text from the stored code. PERMERROR and the default branch give the same
		 * text as DENY, so the reason string alone cannot tell a denial from a permission error;
		 * NOTAVAIL, for example, gives 4:No Entitlement.
		 */
		public String getReasonString() {
			switch (code) {
			case 100:	// ALLOW
				return "0:Allowed";
			case 101:	// DENY
				return "1:Denied";
			case 102:	// NOT AVAILABLE
				return "4:No Entitlement";
			case 103:	// PERMISSION ERROR
				return "1:Denied";
			case 104:	// EXTERNAL SOURCE NOT AVAILABLE
				return "10:External Service Not Found";
			// Not reached through the five constants, since the private constructor only ever
			// receives codes 100 to 104; it makes the switch cover every value.
			default:
				return "1:Denied";
			}
		}

        private MkvEntitlementPermission(int i, String s) {
            code = i;
            name = s;
        }
        private final int code;
        private final String name;

}
