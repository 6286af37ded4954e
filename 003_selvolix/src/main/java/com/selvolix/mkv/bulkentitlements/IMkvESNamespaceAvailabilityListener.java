package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Allows the user level to listen for notifications of changes to the availability of namespaces
 * as result of ESLib Namespace activity.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvESNamespaceAvailabilityListener {

	/**
	 * This interface allows a {@link IMkvESNamespaceAvailabilityListener} access to the specific
	 * namespace that has changed status.  
	 */
	@Keep
	@KeepPublicClassMemberNames
	public interface IMkvNamespace {
		/**
		 * @return Returns the namespace id
		 */
		public String getName();
	}
	
	/**
	 * This callback notifies a {@link IMkvESNamespaceAvailabilityListener} that a namespace has become 
	 * active for ESLib adapters and can now be used to answer bulk report and QuickCheck requests.
	 * @param mkvNamespace The namespace that became active
	 */
	public void onNamespaceActive(IMkvNamespace mkvNamespace);
	
	/**
	 * This callback notifies a {@link IMkvESNamespaceAvailabilityListener} that a namespace has become 
	 * inactive for ESLib adapters and can require their attention.  
	 * <p>A namespace caught mid-definition (i.e., some changes have streamed but others have not) might be activated
	 * and deactivated multiple times until all definitions are received.
	 * @param mkvNamespace The namespace that became inactive
	 */
	public void onNamespaceInactive(IMkvNamespace mkvNamespace);
	
	/**
	 * This callback notifies a {@link IMkvESNamespaceAvailabilityListener} that an event occurred that totally 
	 * invalidates the ESLib namespace.  In this callback, you should reset any resources used to store query 
	 * caches for this namespace.
	 * @param mkvNamespace The namespace whose cache was invalidated
	 */
	public void onNamespaceCacheInvalidated(IMkvNamespace mkvNamespace);
}
