package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.messagequeue.MkvMQ;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * GlobalEventListener defines the interface to receive events on all 
 * objects of an Mkv instance.
 */
@Keep
@KeepPublicClassMemberNames
public interface GlobalEventListener {
	/**
	 * Called when the Mkv platform is stopped.
	 */  
	void onStop();

	/**
     * Record published.
     * 
     * @param obj				an object published by this API or another API into the platform;
     * @param isPublished 		<code>true</code> if the object has been published; 
     * @param isLocal 	<code>true</code> if the object has been published by this API.
     */
	void onPublish(MkvObject obj, boolean isPublished, boolean isLocal);
	
	/**
     * Update received on a MkvRecord.
     * 
     * @param record			the updated record; 
     * @param supply 			the supply carrying the update;	
     * @param isSnapshot 	<code>true</code> if it is a snapshot; 
     */
	void onUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);
	
	/**
     * Notify that a supply event has arrived.
     *
     * @param chain			the chain the event occurred on;
     * @param record 		the name of the item the event occurred on; 
     * @param recIndex 		the index within the chain of the given item;
     * @param action 		the kind of supply event;
     */
	void onSupply(MkvChain chain, String record, int recIndex, MkvChainAction action);

	/**
     * Notify that a message queue subscribe event has arrived.
     *
     * @param event		the message queue subscribe event; 
     */
	void onUpdate(MkvMQSubscribeEvent event);
	
	/**
     * Notify that a function call is going out from your API. 
     *
     * @param funCall 			the function call event; 
     * @param componentName 	the component name that the function call is addressed to; 
     */
	void onFunCall(MkvFunctionCallEvent funCall, String componentName);
	
	/**
     * Notify that the result of a function call has arrived into your API. 
     *
     * @param call 				the function call event; 
     * @param componentName 	the name of the component that originated this result; 
     * @param supply			the supply that describes the result of the call;
     */
	void onResult(MkvFunctionCallEvent call, String componentName, MkvSupply supply);
	
	/**
     * Notify that an error occurred calling the function. 
     *
     * @param call 				the function call event; 
     * @param componentName 	the name of the component that originated this error; 
     * @param errorCode			the error code;
     * @param errorDescription 	the description of the error;
     */
	void onError(MkvFunctionCallEvent call, String componentName, byte errorCode, String errorDescription);
	
	
	/**
     * Notify that a function call has been received into the API. 
     *
     * @param event 			the transaction call event; 
     * @param callerComponent 	the name of the component that originated this call; 
     */
	void onCall(MkvTransactionCallEvent event, String callerComponent);
	
	/**
     * Notify that the result of a function call has been sent back by the API.
     *
     * @param call 				the transaction call event; 
     * @param callerComponent 	the name of the component that originated this call; 
     * @param replyCode			the reply code;
     * @param replyDescription 	the description of the answer; 
     */
	void onResult(MkvTransactionCallEvent call, String callerComponent, byte replyCode, String replyDescription);
	
	
	/**
     * Notify a subscription or unsubscription of an object.
     *
     * @param isSubscribed		<code>true</code> if it is a subscription; 
     * @param user 				the name of the user subscribing; 
     * @param subj 				the subscribed object; 
     * @param fieldList 		the array containing the indexes of the subscribed fields;
     * @param isLocal 			<code>true</code> if the subscription is local;
     */
	void onSubscribe(boolean isSubscribed, String user, MkvObject subj, int [] fieldList, boolean isLocal);
	
	/**
     * Notify a subscription or unsubscription of a queue.
     *
     * @param isSubscribed		is true in case of subscription; 
     * @param user 				the name of the user subscribing; 
     * @param subscribe			the subscribe of the queue to be subscribed; 
     * @param isLocal 			is set to true when the source of subscription is local;
     */
	void onQueueSubscribe(boolean isSubscribed, String user, MkvMQSubscribe subscribe, boolean isLocal);
	
	/**
     * Notify the start of publication.
     */
	void onPublishStart();
	
	/**
     * Notify the end of publication.
     */
	void onPublishStop();

	/**
    * Notifies the flush of a queue.
    *
    * @param queue 	the flushed queue
    */
	void onQueueFlush(MkvMQ queue);
	
	/**
    * Notifies the closing of a queue.
    *
    * @param queue			the closed queue
    * @param status			the close status
    */
	void onQueueClose(MkvMQ queue, int status);
}
