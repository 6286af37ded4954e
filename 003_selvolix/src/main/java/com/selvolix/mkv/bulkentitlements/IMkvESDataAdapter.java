package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.Subscribable;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Represents a class or code block that can connect to Metaview Services outside of ESLib.
 * <p>Only one instance of this object exists per ESLib instance and it is not thread safe.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvESDataAdapter {
	
	/**
	 * Starts an {@link IMkvESDataAdapter}.
	 * <p>This call does NOT subscribe to sources.
	 * <p><b>Implementers should not hold locks outside this {@code IMkvESDataAdapter}</b>
	 * @param processor The processor that receives the data read by this adapter.
	 */
	public void start(IMkvESDataProcessor processor);

	/**
	 * Requests that the {@code IMkvESDataAdapter} subscribe to all the services.
	 * <p>This call must not block execution of other adapters.
	 * <p>Implementers should not hold locks outside this {@code IMkvESDataAdapter}.
	 */
	public void subscribeAll();

	/**
	 * This enum defines the constants of the services, chains, and fields that the
	 * ESLib data adapter will operate upon via the {@code IMkvESDataProcessor} interface.
	 */
	@Keep
	@KeepPublicClassMemberNames
	public static enum ES_CHAINS implements Subscribable {
		/**
		 * Each constant names a chain or record set, and its array lists, in order, the fields
		 * subscribed for it.
		 */
		ES_C_ENTITLED_BFSOURCE(new String[] { "SourceName", "Enabled", "UseProfiles", "ExternalEnt" }),
		ES_C_GENAUTHORIZATION(new String[] { "UserGroup", "Namespace", "UserGroupName", "Resource", "Feature", "Permission", "ID", "ProfileIds" }),
		ES_R_PROFILE(new String[] { "Name", "ID" }),
		ES_R_USER_GROUP(new String[] { "UserID", "GroupID" }),
		ES_R_USER_PROFILE(new String[] { "ID", "ProfileID" }),
		ES_R_GROUP_PROFILE(new String[] { "ID", "ProfileID" }),
		SERVICE_DICTIONARY(new String[] { "Id", "Source", "Active", "CustomProperty", "Version" })
		;
		
		/**
		 * Set once by the constructor and never reassigned.
		 */
		private String[] fieldNames;
		
		private ES_CHAINS(String[] fieldsToSubscribe) {
			this.fieldNames = fieldsToSubscribe;
		}
		
		@Override
		public String[] getFieldsToSubscribe() {
			// Returns the stored array itself, so a caller that writes into it changes the fields
			// for every later subscription.
			return fieldNames;
		}
		
	}
}
