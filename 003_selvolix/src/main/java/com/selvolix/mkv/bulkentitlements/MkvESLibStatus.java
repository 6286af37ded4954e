/*
 * Lists the eight states of the bulk entitlement service, each with a display name and an integer
 * code from 0 to 7 that follows declaration order.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Represents the external status of the bulk entitlement service.
 */
@Keep
@KeepPublicClassMemberNames
public enum MkvESLibStatus {
		OFF,
		CONNECTED,
		DOWNLOADING,
		OFFLINE,
		READY, 
		DISCONNECTED, 
		RECONNECTED,
		RESYNC;

		/**
		 * Every constant has a case, so Unknown appears only for a constant added without updating
		 * this switch.
		 */
		public String toString() {
			String stat = "Unknown";

			switch (this) {
				case OFF:
						stat = "Off";
						break;
				case CONNECTED:
						stat = "Connected";
						break;
				case DOWNLOADING:
						stat = "Downloading";
						break;
				case OFFLINE:
						stat = "Offline";
						break;
				case READY:
						stat = "Ready";
						break;
				case DISCONNECTED:
						stat = "Disconnected";
						break;
				case RECONNECTED:
						stat = "Reconnected";
						break;
				case RESYNC:
						stat = "Resync";
						break;
			}
			return stat;
		}

		/**
		 * Codes outside 0 to 7, such as 8 or -1, return null, so callers must check the result.
		 */
		public static MkvESLibStatus fromInt(int x) {
			switch(x) {
			case 0:
				return OFF;
			case 1:
				return CONNECTED;
			case 2:
				return DOWNLOADING;
			case 3:
				return OFFLINE;
			case 4:
				return READY;
			case 5:
				return DISCONNECTED;
			case 6:
				return RECONNECTED;
			case 7:
				return RESYNC;
			}
			return null;
		}
		
		/**
		 * Inverse of fromInt: READY gives 4, and fromInt(4) gives READY back. The -1 result is
		 * reached only by a constant missing from this switch.
		 */
		public int toInt() {
			switch(this) {
			case OFF:
				return 0;
			case CONNECTED:
				return 1;
			case DOWNLOADING:
				return 2;
			case OFFLINE:
				return 3;
			case READY:
				return 4;
			case DISCONNECTED:
				return 5;
			case RECONNECTED:
				return 6;
			case RESYNC:
				return 7;
			}
			return -1;
		}
}
