/*
 * Holds one generic audit record as mutable fields that callers fill through setters, check with
 * isValid and print with toString. clear puts every field back to a neutral state: empty strings,
 * UNDEF enums, null arrays, a zero timestamp and all six flags false. The six affected and updater
 * setters also raise a matching flag, so fillDefaults fills only the fields the caller never set,
 * using an Mkv's properties and the local host name. setKeyValuePairs stores the keys, old values
 * and new values as parallel arrays of equal length.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.enums.MkvGenericAuditAction;
import com.selvolix.mkv.enums.MkvGenericAuditResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.KeyValueJoiner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditEvent {
	private String category;
	private String entity;
	private MkvGenericAuditAction action;
	private String entityId;
	private String transactionId;
	private String[] keys;
	private String[] oldValues;
	private String[] newValues;
	private String affectedSource;
	private String affectedComponent;
	private String affectedHost;
	private String updaterUser;
	private String updaterComponent;
	private String updaterHost;
	private long timestamp;
	private MkvGenericAuditResult result;
	private String description;

	/**
	 * Only its setter sets each flag true and only clear resets it, apart from the copy
	 * constructor. An explicit value, even an empty string, therefore survives a later
	 * fillDefaults.
	 */
	private boolean affectedSourceSet;
	private boolean affectedComponentSet;
	private boolean affectedHostSet;
	private boolean updaterUserSet;
	private boolean updaterComponentSet;
	private boolean updaterHostSet;

	/**
	 * Starts from the same neutral state as clear, so string getters return empty strings rather
	 * than null until something is set.
	 */
	public MkvGenericAuditEvent() {
		clear	();
	}
	
	/**
	 * Copies another event field by field, flags included. The three arrays are cloned, so later
	 * element changes on either event stay separate, while strings and enums are shared. A null
	 * argument throws NullPointerException.
	 */
	public MkvGenericAuditEvent(final MkvGenericAuditEvent auditevent) {
		if(null == auditevent)
			throw new NullPointerException();

		this.affectedSourceSet = auditevent.affectedSourceSet;
		this.affectedComponentSet = auditevent.affectedComponentSet;
		this.affectedHostSet = auditevent.affectedHostSet;
		this.updaterUserSet = auditevent.updaterUserSet;
		this.updaterComponentSet = auditevent.updaterComponentSet;
		this.updaterHostSet = auditevent.updaterHostSet;

		this.category = auditevent.category;
		this.entity = auditevent.entity;
		this.action = auditevent.action;
		this.entityId = auditevent.entityId;
		this.transactionId = auditevent.transactionId;
		this.keys = null != auditevent.keys ? auditevent.keys.clone() : null;
		this.oldValues = null != auditevent.oldValues ? auditevent.oldValues.clone() : null;
		this.newValues = null != auditevent.newValues ? auditevent.newValues.clone() : null;
		this.affectedSource = auditevent.affectedSource;
		this.affectedComponent = auditevent.affectedComponent;
		this.affectedHost = auditevent.affectedHost;
		this.updaterUser = auditevent.updaterUser;
		this.updaterComponent = auditevent.updaterComponent;
		this.updaterHost = auditevent.updaterHost;
		this.timestamp = auditevent.timestamp;
		this.result = auditevent.result;
		this.description = auditevent.description;		
	}
	
	/**
	 * Resets the event for reuse. Because it also clears the set flags, a fillDefaults call after
	 * clear supplies every affected and updater field again.
	 */
	public void clear() {
		category = "";
		entity = "";
		action = MkvGenericAuditAction.UNDEF;
		entityId = "";
		transactionId = "";
		
		keys = null;
		oldValues = null;
		newValues = null;
		
		affectedSource = "";
		affectedComponent = "";
		affectedHost = "";
		updaterUser = "";
		updaterComponent = "";
		updaterHost = "";
		timestamp = 0L;
		result = MkvGenericAuditResult.UNDEF;
		description = "";
		
		affectedSourceSet = false;
		affectedComponentSet = false;
		affectedHostSet = false;
		updaterUserSet = false;
		updaterComponentSet = false;
		updaterHostSet = false;
	}
	
	/**
	 * Null is rejected with IllegalArgumentException, as in the other string setters, so the empty
	 * string stays the only unset marker that isValid looks for.
	 */
	public void setCategory(final String category) {
		if(null == category)
			throw new IllegalArgumentException();

		this.category = category;
	}
	
	public void setEntity(final String entity) {
		if(null == entity)
			throw new IllegalArgumentException();

		this.entity = entity;
	}
	
	/**
	 * Unlike the string setters this accepts any value; isValid fails while the action is UNDEF.
	 */
	public void setAction(final MkvGenericAuditAction action) {
		this.action = action;
	}
	
	public void setEntityId(final String entityId) {
		if(null == entityId)
			throw new IllegalArgumentException();

		this.entityId = entityId;
	}
	
	public void setTransactionId(final String transactionId) {
		if(null == transactionId)
			throw new IllegalArgumentException();

		this.transactionId = transactionId;
	}
	
	/**
	 * Setting the flag along with the value stops fillDefaults from replacing it later.
	 */
	public void setAffectedSource(final String affectedSource) {
		if(null == affectedSource)
			throw new IllegalArgumentException();

		this.affectedSourceSet = true;
		this.affectedSource = affectedSource;
	}
	
	public void setAffectedComponent(final String affectedComponent) {
		if(null == affectedComponent)
			throw new IllegalArgumentException();

		this.affectedComponentSet = true;
		this.affectedComponent = affectedComponent;
	}
	
	public void setAffectedHost(final String affectedHost) {
		if(null == affectedHost)
			throw new IllegalArgumentException();

		this.affectedHostSet = true;
		this.affectedHost = affectedHost;
	}
	
	public void setUpdaterUser(final String updatedUser) {
		if(null == updatedUser)
			throw new IllegalArgumentException();

		this.updaterUserSet = true;
		this.updaterUser = updatedUser;
	}
	
	public void setUpdaterComponent(final String updaterComponent) {
		if(null == updaterComponent)
			throw new IllegalArgumentException();

		this.updaterComponentSet = true;
		this.updaterComponent = updaterComponent;
	}
	
	public void setUpdaterHost(final String updaterHost) {
		if(null == updaterHost)
			throw new IllegalArgumentException();

		this.updaterHostSet = true;
		this.updaterHost = updaterHost;
	}
	
	/**
	 * No range check; clear leaves it at 0 and fillDefaults does not touch it.
	 */
	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setResult(final MkvGenericAuditResult result) {
		this.result = result;
	}
	
	public void setDescription(final String description) {
		if(null == description)
			throw new IllegalArgumentException();

		this.description = description;
	}

	/**
	 * Checks that the three arrays form parallel columns, treating null and zero-length alike.
	 * With no values at all, keys must be absent too. Otherwise keys must be present, and each
	 * values array that is present must be exactly as long as keys. For example, keys {a,b} with
	 * oldValues null and newValues {x,y} passes, while keys {a,b} with newValues {x} throws. Any
	 * failure throws IllegalArgumentException before a field changes.
	 */
	public void setKeyValuePairs(String keys[], String oldValues[], String newValues[]) {
		if(isNullOrEmpty(oldValues) && isNullOrEmpty(newValues)) {
			if(!isNullOrEmpty(keys))
				throw new IllegalArgumentException("Neither oldValues nor newValues specified for keys " + Arrays.toString(keys));
		}
		else {
			if(isNullOrEmpty(keys)) { throw new IllegalArgumentException("Keys not specified for {oldValues " + Arrays.toString(oldValues) + ", newValues " + Arrays.toString(newValues) + "}"); }
			
			if(!isNullOrEmpty(oldValues)) {
				if(oldValues.length != keys.length) { throw new IllegalArgumentException("Different lengths detected for keys and oldValues {keys " + Arrays.toString(keys) + ", oldValues " + Arrays.toString(oldValues) + "}"); }
				if(!isNullOrEmpty(newValues)) {
					if(newValues.length != oldValues.length) { throw new IllegalArgumentException("Different lengths detected for oldValues and  newValues {oldValues " + Arrays.toString(oldValues) + ", newValues " + Arrays.toString(newValues) + "}"); }
				}
			}

			if(!isNullOrEmpty(newValues)) {							
				if(newValues.length != keys.length) { throw new IllegalArgumentException("Different lengths detected for keys and newValues {keys " + Arrays.toString(keys) + ", newValues " + Arrays.toString(newValues) + "}"); }
				if(!isNullOrEmpty(oldValues)) {
					if(oldValues.length != newValues.length) { throw new IllegalArgumentException("Different lengths detected for oldValues and newValues {oldValues len {" + oldValues.length + ", newValues len " + newValues.length + "}"); }
				}
			}									
		}

		// Empty arrays are stored as null and the rest as clones, so the caller can reuse its own
		// arrays without altering this event.
		this.keys =  isNullOrEmpty(keys) ? null : keys.clone();
		this.oldValues = isNullOrEmpty(oldValues) ? null : oldValues.clone();
		this.newValues = isNullOrEmpty(newValues) ? null : newValues.clone();
	}
	
	private boolean isNullOrEmpty(String[] array) {
		return (null == array || 0 == array.length);
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getEntity() {
		return entity;
	}
	
	public MkvGenericAuditAction getAction() {
		return action;
	}
	
	public String getEntityId() {
		return entityId;
	}
	
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * Null when setKeyValuePairs received no keys or clear has run since.
	 */
	public String[] getKeys() {
		return keys;
	}

	public String[] getOldValues() {
		return oldValues;
	}
	
	public String[] getNewValues() {
		return newValues;
	}

	public String getAffectedSource() {
		return affectedSource;
	}
	
	public String getAffectedComponent() {
		return affectedComponent;
	}
	
	public String getAffectedHost() {
		return affectedHost;
	}
	
	public String getUpdaterUser() {
		return updaterUser;
	}
	
	public String getUpdaterComponent() {
		return updaterComponent;
	}
	
	public String getUpdaterHost() {
		return updaterHost;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public MkvGenericAuditResult getResult() {
		return result;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Requires non-empty category, entity and entityId, and an action and result other than UNDEF.
	 * It does not check transactionId, the key-value arrays, the affected and updater fields or
	 * the timestamp.
	 */
	public boolean isValid() {
		return  !"".equals(category) &&
				!"".equals(entity) &&
				MkvGenericAuditAction.UNDEF != action &&
				!"".equals(entityId) &&
				MkvGenericAuditResult.UNDEF != result;
	}
	
	/**
	 * Prints every field, then the keys joined with the old and new values through KeyValueJoiner;
	 * any of these arrays may be null here.
	 */
	@Override
	public String toString() {
		return
			"MkvGenericAuditEvent {" +
				"category=" + category +
				", entity=" + entity +
				", action=" + action +
				", entityId=" + entityId +
				", transactionId=" + transactionId +
				", keys=" + Arrays.toString(keys) +
				", oldValues="+ Arrays.toString(oldValues) +
				", newValues=" + Arrays.toString(newValues) +
				", oldValuesStr={" + KeyValueJoiner.join(keys, oldValues) + "}" +
				", newValuesStr={" + KeyValueJoiner.join(keys, newValues) + "}" +
				", affectedSource=" + affectedSource +
				", affectedComponent=" + affectedComponent +
				", affectedHost=" + affectedHost +
				", updaterUser=" + updaterUser +
				", updaterComponent=" + updaterComponent +
				", updaterHost=" + updaterHost +
				", timestamp=" + timestamp +
				", result=" + result +
				", description=" + description +
			"}";		
	}
	
	/**
	 * Fills only the affected and updater fields whose flags are still false. The source reads the
	 * cm_source property and falls back to the component name when that is null or empty. Both
	 * component fields take the component name, the updater user takes the user property, and both
	 * hosts take the local host name.
	 */
	protected void fillDefaults(final Mkv mkv) {
		if(!affectedSourceSet) {
			String cfgsrc = mkv.getProperties().getProperty("cm_source");
			if(null == cfgsrc || "".equals(cfgsrc))
				cfgsrc = mkv.getProperties().getComponentName();
			this.affectedSource = cfgsrc;
		}
		
		if(!this.affectedComponentSet)
			this.affectedComponent = mkv.getProperties().getComponentName();
		
		if(!this.affectedHostSet) {
			// If the lookup throws UnknownHostException the field keeps its previous value, which
			// after clear is the empty string.
			try {
				this.affectedHost = InetAddress.getLocalHost().getHostName();
			}
			catch(final UnknownHostException e) {}
		}
		
		if(!this.updaterUserSet)
			this.updaterUser = mkv.getProperties().getProperty("user");
		
		if(!updaterComponentSet)
			this.updaterComponent = mkv.getProperties().getComponentName();
		
		if(!updaterHostSet) {
			// Same lookup as for the affected host; on failure the field is left as it was.
			try {
				this.updaterHost = InetAddress.getLocalHost().getHostName();
			}
			catch(final UnknownHostException ignored) {}
		}		
	}
}
