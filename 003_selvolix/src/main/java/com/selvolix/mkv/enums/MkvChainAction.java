/*
 * Defines the fixed set of update actions on a chain as shared instances, each carrying an int
 * code from 0 to 6 and a printable name. The *_code constants repeat those numbers so that
 * intValue() can be used in switch statements.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Represents an update action on a chain.
 */

@Keep
@KeepPublicClassMemberNames
public class MkvChainAction {

        public static final int DELETE_code = 0; 
        public static final int INSERT_code = 1; 
        public static final int APPEND_code = 2; 
        public static final int RESET_code = 3; 
        public static final int SET_code = 4;    
        public static final int IDLE_code = 5;  
        public static final int ERROR_code = 6; 

        /**
         * Only these seven instances exist, because the constructor is private, so actions can be
         * compared with ==. No method here turns a number back into an instance.
         */
        public static final MkvChainAction DELETE = new MkvChainAction(0, "DELETE");
        public static final MkvChainAction INSERT = new MkvChainAction(1, "INSERT");
        public static final MkvChainAction APPEND = new MkvChainAction(2, "APPEND");
        public static final MkvChainAction RESET = new MkvChainAction(3, "RESET");
        public static final MkvChainAction SET = new MkvChainAction(4, "SET");
        public static final MkvChainAction IDLE = new MkvChainAction(5, "IDLE");
        public static final MkvChainAction ERROR = new MkvChainAction(6, "ERROR");

        public final int intValue() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }

        private MkvChainAction(int i, String s) {
            code = i;
            name = s;
        }

        private final int code;
        private final String name;

}
