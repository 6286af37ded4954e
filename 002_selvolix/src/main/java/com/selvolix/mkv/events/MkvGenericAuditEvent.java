package com.selvolix.mkv.events;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.enums.MkvGenericAuditAction;
import com.selvolix.mkv.enums.MkvGenericAuditResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.KeyValueStringBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The <code>MkvGenericAuditEvent</code> class is an utility to wrap all
 * elements needed to specify generic audit events.
 * 
 * The generic audit value object is designed to offer a rich set of utilities
 * to facilitate audit events production.
 * 
 * <p>
 * <em>Note</em> that <code>isValid</code> returns <code>false</code> if
 * required fields are missing.
 * <code>MkvGenericAuditEvent</code> required fields are represented in the
 * following table and are not implying any order, but only presence before
 * calling <code>isValid</code> method
 * <table border=1>
 * <tr>
 * <th>Quality</th>
 * <th>Field</th>
 * <th>Description</th>
 * <th>Rationale</th>
 * </tr>
 * <tr>
 * <td>REQUIRED</td>
 * <td>category</td>
 * <td>Audit category to which this event belongs.</td>
 * <td>Events are organized by category so that queries will run faster when
 * performed on a single category.</td>
 * </tr>
 * <tr>
 * <td>REQUIRED</td>
 * <td>entity</td>
 * <td>The kind of entity starting from the local perspective.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>REQUIRED</td>
 * <td>action</td>
 * <td>The kind of action performed over entity.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>REQUIRED</td>
 * <td>entityId</td>
 * <td>The kind of entity's identifier.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>REQUIRED</td>
 * <td>result</td>
 * <td>The description of event's result.</td>
 * <td></td>
 * </tr>
 * </table>
 * </p>
 * 
 * <p>
 * <em>Note</em> that conditional arguments are marked with "<b>IF</b>"
 * at the beginning of their description. These arguments are mandatory in case
 * their conditions are satisfied, especially:
 * <ul>
 * <li><code>timestamp</code> is required if you wish audit event to have a precise timestamp.</li>
 * <li><code>keys</code>, <code>oldValues</code> and <code>newValues</code> are
 * not specified if they are not required.</li>
 * </ul>
 * All remaining arguments are considered optionals and do not require any condition upon use.
 * </p>
 * 
 * <p>
 * <table border=1>
 * <tr>
 * <th>Quality</th>
 * <th>Field</th>
 * <th>Description</th>
 * <th>Rationale</th>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>transactionId</td>
 * <td>Audit event transaction id (otherwise empty)</td>
 * <td>Transaction ids are useful within distributed contexts.</td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>keys</td>
 * <td>The kind of entity's keys. </td>
 * <td>Whenever updates occurred in the entity affected, keys do represent which
 * fields were affected.</td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>oldValues</td>
 * <td>The kind of entity's old values.</td>
 * <td>Whenever updates occurred in the entity affected, oldValues do represent
 * which values the affected fields had before the update.</td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>newValues</td>
 * <td>The kind of entity's new values.</td>
 * <td>Whenever updates occurred in the entity affected, newValues do represent
 * which values the affected fields have after the update.</td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>affectedSource</td>
 * <td>The generic audit affected source. Default value is the
 * <em>cm_source</em> property, or the component name if that is not set.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>affectedComponent</td>
 * <td>The generic audit affected component. Default value is the
 * component name.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>affectedHost</td>
 * <td>The generic audit affected host. Default value
 * <em>InetAddress.getLocalHost().getHostName()</em>.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>updaterUser</td>
 * <td>The generic audit updater user. Default is the
 * <em>user</em> property.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>updaterComponent</td>
 * <td>The generic audit updater component. Default is the
 * component name.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>updaterHost</td>
 * <td>The generic audit updater host. Default
 * <em>InetAddress.getLocalHost().getHostName()</em>.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>timestamp</td>
 * <td>The generic audit timestamp. Default value is 0.</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>OPTIONAL</td>
 * <td>description</td>
 * <td>The description of action.</td>
 * <td>Optional text description of the action carried on entity.</td>
 * </tr>
 * </table>
 * </p>
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditEvent {

    /**
     * These are the required fields. clear() sets the strings to "" and the enums to UNDEF, and
     * isValid() treats exactly those values as unset.
     */
    private String category;
    private String entity;
    private MkvGenericAuditAction action;
    private String entityId;
    private String transactionId;

    /**
     * keys, oldValues and newValues are each either null or non-empty. setKeyValuePairs stores
     * empty arrays as null and checks their lengths against each other.
     */
    private String[] keys;

    private String[] oldValues;

    private String[] newValues;

    private String affectedSource;
    private String affectedComponent;
    private String affectedHost;
    private String updaterUser;
    private String updaterComponent;
    private String updaterHost;
    /**
     * Millis from the Epoch. 0 is the value left by clear().
     */
    private long timestamp;

    private MkvGenericAuditResult result;
    private String description;

    /**
     * These fields are true once the corresponding value has been set
     * explicitly; otherwise autoFill supplies the value.
     */
    private boolean affectedSourceSet;
    private boolean affectedComponentSet;
    private boolean affectedHostSet;
    private boolean updaterUserSet;
    private boolean updaterComponentSet;
    private boolean updaterHostSet;

    /**
     * Creates an audit event value object with default values.
     */
    public MkvGenericAuditEvent() {
	// Defaults are set only in clear(), so a new event starts in the same state as a cleared one.
	clear();
    }

    /**
     * Creates an audit event copying object fields.
     * 
     * @param event
     *            the event to copy
     */
    public MkvGenericAuditEvent(MkvGenericAuditEvent event) {
	// The *Set flags are copied too, so autoFill on the copy keeps explicitly set values, as it
	// would on the source.
	if (event == null)
	    throw new NullPointerException();

	this.affectedSourceSet = event.affectedSourceSet;
	this.affectedComponentSet = event.affectedComponentSet;
	this.affectedHostSet = event.affectedHostSet;
	this.updaterUserSet = event.updaterUserSet;
	this.updaterComponentSet = event.updaterComponentSet;
	this.updaterHostSet = event.updaterHostSet;

	this.category = event.category;
	this.entity = event.entity;
	this.action = event.action;
	this.entityId = event.entityId;
	this.transactionId = event.transactionId;

	// Arrays are cloned so that later changes to the source's arrays do not reach the copy.
	// Strings and enums are immutable and are shared.
	this.keys = (event.keys != null ? (String[]) event.keys.clone() : null);
	this.oldValues = (event.oldValues != null ? (String[]) event.oldValues
		.clone() : null);
	this.newValues = (event.newValues != null ? (String[]) event.newValues
		.clone() : null);

	this.affectedSource = event.affectedSource;
	this.affectedComponent = event.affectedComponent;
	this.affectedHost = event.affectedHost;
	this.updaterUser = event.updaterUser;
	this.updaterComponent = event.updaterComponent;
	this.updaterHost = event.updaterHost;

	this.timestamp = event.timestamp;
	this.result = event.result;
	this.description = event.description;
    }

    /**
     * Turns this value object to default state.
     */
    public void clear() {
	// Strings are reset to "" rather than null. isValid() compares against "", and the string
	// setters never store null.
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

	// Clearing the flags lets the next autoFill overwrite the six affected/updater fields again.
	affectedSourceSet = false;
	affectedComponentSet = false;
	affectedHostSet = false;
	updaterUserSet = false;
	updaterComponentSet = false;
	updaterHostSet = false;
    }

    /**
     * Sets event category
     * 
     * @param category
     *            The category to set.
     */
    public void setCategory(String category) {
	// Null is rejected so the string fields stay non-null. An empty string counts as unset for the
	// required fields.
	if (category == null)
	    throw new NullPointerException();
	this.category = category;
    }

    /**
     * Sets entity value
     * 
     * @param entity
     *            The entity to set.
     */
    public void setEntity(String entity) {
	if (entity == null)
	    throw new NullPointerException();
	this.entity = entity;
    }

    /**
     * Sets action
     * 
     * @param action
     *            The action to set.
     */
    public void setAction(MkvGenericAuditAction action) {
	this.action = action;
    }

    /**
     * Sets entityId
     * 
     * @param entityId
     *            The entityId to set.
     */
    public void setEntityId(String entityId) {
	if (entityId == null)
	    throw new NullPointerException();
	this.entityId = entityId;
    }

    /**
     * Sets transactionId
     * 
     * @param transactionId
     *            The transactionId to set.
     */
    public void setTransactionId(String transactionId) {
	if (transactionId == null)
	    throw new NullPointerException();
	this.transactionId = transactionId;
    }

    /**
     * Sets affectedSource
     * 
     * @param affectedSource
     *            The affectedSource to set.
     */
    public void setAffectedSource(String affectedSource) {
	if (affectedSource == null)
	    throw new NullPointerException();
	// The flag is set even when the value is "", so autoFill keeps an explicitly empty value
	// instead of replacing it with a default.
	this.affectedSourceSet = true;
	this.affectedSource = affectedSource;
    }

    /**
     * Sets affectedComponent
     * 
     * @param affectedComponent
     *            The affectedComponent to set.
     */
    public void setAffectedComponent(String affectedComponent) {
	if (affectedComponent == null)
	    throw new NullPointerException();
	this.affectedComponentSet = true;
	this.affectedComponent = affectedComponent;
    }

    /**
     * Sets affectedHost
     * 
     * @param affectedHost
     *            The affectedHost to set
     */
    public void setAffectedHost(String affectedHost) {
	if (affectedHost == null)
	    throw new NullPointerException();
	this.affectedHostSet = true;
	this.affectedHost = affectedHost;
    }

    /**
     * Sets updaterUser
     * 
     * @param updatedUser
     *            The updaterUser to set.
     */
    public void setUpdaterUser(String updatedUser) {
	if (updatedUser == null)
	    throw new NullPointerException();
	this.updaterUserSet = true;
	this.updaterUser = updatedUser;
    }

    /**
     * Sets updaterComponent
     * 
     * @param updaterComponent
     *            The updaterComponent to set.
     */
    public void setUpdaterComponent(String updaterComponent) {
	if (updaterComponent == null)
	    throw new NullPointerException();
	this.updaterComponentSet = true;
	this.updaterComponent = updaterComponent;
    }

    /**
     * Sets updaterHost
     * 
     * @param updaterHost
     *            The updaterHost to set
     */
    public void setUpdaterHost(String updaterHost) {
	if (updaterHost == null)
	    throw new NullPointerException();
	this.updaterHostSet = true;
	this.updaterHost = updaterHost;
    }

    /**
     * Sets timestamp
     * 
     * @param timestamp
     *            The timestamp expressed as number of millis from the Epoch.
     */
    public void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
    }

    /**
     * Sets result
     * 
     * @param result
     *            The result expressed as MkvGenericAuditResult value.
     */
    public void setResult(MkvGenericAuditResult result) {
	this.result = result;
    }

    /**
     * Sets description
     * 
     * @param description
     *            The description to set.
     */
    public void setDescription(String description) {
	if (description == null)
	    throw new NullPointerException();
	this.description = description;
    }

    /**
     * Sets keys, oldValues and newValues all <code>String</code>s arrays must
     * be either <code>null</code> or in the following combinations:
     * <ol>
     * <li>One of <code>oldValues</code> or <code>newValues</code> all same
     * length of <code>keys</code>;</li>
     * <li><code>oldValues</code> and <code>newValues</code> all same length
     * and same length of <code>keys</code>;</li>
     * </ol>
     * 
     * @param keys
     *            The keys of fields updated in the new audit event. May be
     *            <code>null</code> or empty.
     * @param oldValues
     *            The old values of fields updated in the new audit event. May
     *            be <code>null</code> or empty.
     * @param newValues
     *            The new values of fields updated in the new audit event. May
     *            be <code>null</code> or empty.
     */
    public void setKeyValuePairs(String[] keys, String[] oldValues,
	    String[] newValues) {
	// Null and empty count the same. Every check runs before any field is assigned, so a rejected
	// call leaves the previous arrays untouched. Example: keys {a,b} with newValues {1,2} and
	// oldValues null is accepted. keys {a,b} with oldValues {1,2,3} is rejected. keys {a} with
	// both value arrays empty is rejected, and so are values given without keys.
	if (nullOrEmpty(oldValues) && nullOrEmpty(newValues)) {
	    // no updates happening
	    if (!nullOrEmpty(keys))
		throw new IllegalArgumentException(
			"Neither oldValues nor newValues specified for keys "
				+ Arrays.toString(keys));
	} else {
	    // check whether keys aren't incomprehensibly null or empty
	    if (nullOrEmpty(keys)) {
		String msg = "Keys not specified for {oldValues "
			+ Arrays.toString(oldValues) + ", newValues "
			+ Arrays.toString(newValues) + "}";
		throw new IllegalArgumentException(msg);
	    } else {
		// Without braces, each else-if belongs to the inner length check. The oldValues/newValues
		// cross check therefore runs only after oldValues has matched keys.
		if (!nullOrEmpty(oldValues))
		    if (oldValues.length != keys.length) {
			String msg = "Different lengths detected for keys and oldValues {keys "
				+ Arrays.toString(keys)
				+ ", oldValues "
				+ Arrays.toString(oldValues) + "}";
			throw new IllegalArgumentException(msg);
		    } else if (!nullOrEmpty(newValues)
			    && newValues.length != oldValues.length) {
			String msg = "Different lengths detected for oldValues and  newValues {oldValues "
				+ Arrays.toString(oldValues)
				+ ", newValues "
				+ Arrays.toString(newValues) + "}";
			throw new IllegalArgumentException(msg);
		    }

		// Same checks from the newValues side. This also covers the case where oldValues is null
		// or empty.
		if (!nullOrEmpty(newValues))
		    if (newValues.length != keys.length) {
			String msg = "Different lengths detected for keys and newValues {keys "
				+ Arrays.toString(keys)
				+ ", newValues "
				+ Arrays.toString(newValues) + "}";
			throw new IllegalArgumentException(msg);
		    } else if (!nullOrEmpty(oldValues)
			    && oldValues.length != newValues.length) {
			String msg = "Different lengths detected for oldValues and newValues {oldValues len {"
				+ oldValues.length
				+ ", newValues len "
				+ newValues.length + "}";
			throw new IllegalArgumentException(msg);
		    }
	    }
	}
	// Copies are stored so the caller may reuse its arrays afterwards. Empty arrays become null,
	// matching the cleared state.
	this.keys = nullOrEmpty(keys) ? null : (String[]) keys.clone();
	this.oldValues = nullOrEmpty(oldValues) ? null : (String[]) oldValues
		.clone();
	this.newValues = nullOrEmpty(newValues) ? null : (String[]) newValues
		.clone();
    }

    /**
     * Checks whether a specified string array is either <code>null</code> or
     * empty.
     * 
     * @param array
     *            array to be checked.
     * @return <code>true</code> if and only if the specified array is either
     *         <code>null</code> or empty.
     */
    private boolean nullOrEmpty(String[] array) {
	return (array == null || array.length == 0);
    }

    /**
     * Gets category field value
     * 
     * @return The category field value.
     */
    public String getCategory() {
	return this.category;
    }

    /**
     * Gets entity field value
     * 
     * @return The entity field value.
     */
    public String getEntity() {
	return this.entity;
    }

    /**
     * Gets action field value
     * 
     * @return The action field value.
     */
    public MkvGenericAuditAction getAction() {
	return this.action;
    }

    /**
     * Gets entityId field value
     * 
     * @return The entityId field value.
     */
    public String getEntityId() {
	return this.entityId;
    }

    /**
     * Gets transactionId field value
     * 
     * @return The transactionId field value.
     */
    public String getTransactionId() {
	return this.transactionId;
    }

    /**
     * Gets keys field value
     * 
     * @return The keys field value.
     */
    public String[] getKeys() {
	// Like getOldValues and getNewValues, this returns the stored array itself, so changing its
	// elements changes this event.
	return this.keys;
    }

    /**
     * Gets oldValues field value
     * 
     * @return The oldValues field value.
     */
    public String[] getOldValues() {
	return this.oldValues;
    }

    /**
     * Gets newValues field value
     * 
     * @return The newValues field value.
     */
    public String[] getNewValues() {
	return this.newValues;
    }

    /**
     * Gets affectedSource field value
     * 
     * @return The affectedSource field value.
     */
    public String getAffectedSource() {
	return this.affectedSource;
    }

    /**
     * Gets affectedComponent field value
     * 
     * @return The affectedComponent field value.
     */
    public String getAffectedComponent() {
	return this.affectedComponent;
    }

    /**
     * Gets affectedHost field value
     * 
     * @return The affectedHost field value.
     */
    public String getAffectedHost() {
	return this.affectedHost;
    }

    /**
     * Gets updaterUser field value
     * 
     * @return The updaterUser field value.
     */
    public String getUpdaterUser() {
	return this.updaterUser;
    }

    /**
     * Gets updaterComponent field value
     * 
     * @return The updaterComponent field value.
     */
    public String getUpdaterComponent() {
	return this.updaterComponent;
    }

    /**
     * Gets updaterHost field value
     * 
     * @return The updaterHost field value.
     */
    public String getUpdaterHost() {
	return this.updaterHost;
    }

    /**
     * Gets timestamp field value
     * 
     * @return The timestamp field value.
     */
    public long getTimestamp() {
	return this.timestamp;
    }

    /**
     * Gets result field value
     * 
     * @return The result field value.
     */
    public MkvGenericAuditResult getResult() {
	return this.result;
    }

    /**
     * Gets description field value
     * 
     * @return The description field value.
     */
    public String getDescription() {
	return this.description;
    }

    /**
     * Checks whether all mandatory values are set or not.
     * 
     * @return <code>true</code> if and only if all mandatory values are set,
     *         otherwise <code>false</code>.
     */
    public boolean isValid() {
	// Only the five required fields are checked. transactionId, the key/value arrays, timestamp
	// and the autoFill fields do not affect validity.
	return !"".equals(category) && !"".equals(entity)
		&& MkvGenericAuditAction.UNDEF != action
		&& !"".equals(entityId)
		&& MkvGenericAuditResult.UNDEF != result;
    }

    /**
     * Produces a printable description of this object. The returned string is
     * of the form:
     * <p>
     * <code>"MkvGenericAuditEvent {category=" + category + ", entity=" + entity + ", action=" + action
     * + ", entityId=" + entityId + ", transactionId=" + transactionId
     * + ", keys=" + Arrays.toString(keys) + ", oldValues="
     * + Arrays.toString(oldValues) + ", newValues="
     * + Arrays.toString(newValues) + ", oldValuesStr={"
     * + KeyValueStringBuilder.build(keys, oldValues)
     * + "}, newValuesStr={"
     * + KeyValueStringBuilder.build(keys, newValues) + "}"
     * + ", affectedSource=" + affectedSource + ", affectedComponent="
     * + affectedComponent + ", affectedHost=" + affectedHost
     * + ", updaterUser=" + updaterUser + ", updaterComponent="
     * + updaterComponent + ", updaterHost=" + updaterHost
     * + ", timestamp=" + timestamp + ", result=" + result
     * + ", description=" + description + "}"</code>
     * </p>
     * 
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
	// Arrays.toString prints "null" for an absent key or value array.
	return "MkvGenericAuditEvent {" + "category=" + category + ", entity="
		+ entity + ", action=" + action + ", entityId=" + entityId
		+ ", transactionId=" + transactionId + ", keys=" + Arrays.toString(keys)
		+ ", oldValues=" + Arrays.toString(oldValues)
		+ ", newValues=" + Arrays.toString(newValues) 
		+ ", oldValuesStr={" + KeyValueStringBuilder.build(keys, oldValues)
		+ "}, newValuesStr={" + KeyValueStringBuilder.build(keys, newValues)
		+ "}" + ", affectedSource="
		+ affectedSource + ", affectedComponent=" + affectedComponent
		+ ", affectedHost=" + affectedHost + ", updaterUser="
		+ updaterUser + ", updaterComponent=" + updaterComponent
		+ ", updaterHost=" + updaterHost + ", timestamp=" + timestamp
		+ ", result=" + result + ", description=" + description + "}";
    }

    /**
     * Automatically fills all fields that must be read from a specified ION Mkv
     * public instance.
     * 
     * @param mkv
     *            the public ION Mkv instance to be read.
     */
    protected void autoFill(Mkv mkv) {
	// A field is filled only if its *Set flag is false. autoFill never sets a flag, so a second
	// call recomputes the same fields. mkv is dereferenced only if affectedSource,
	// affectedComponent, updaterUser or updaterComponent was not set explicitly.
	if (!affectedSourceSet) {
	    String cfgsrc = mkv.getProperties().getProperty(
                            "cm_source");
                    // A missing cm_source and an empty one both fall back to the component name.
                    if (cfgsrc == null || "".equals(cfgsrc)) {
                        cfgsrc = mkv.getProperties().getComponentName();
                    }
		affectedSource = cfgsrc;
	}
	if (!affectedComponentSet) {
	    affectedComponent = mkv.getProperties()
		    .getComponentName();
	}
	if (!affectedHostSet) {
	    try {
		// If the local host name cannot be resolved, the exception is dropped and affectedHost
		// keeps its current value, which is "" after clear().
		affectedHost = InetAddress.getLocalHost().getHostName();
	    } catch (UnknownHostException e) {
	    }
	}
	if (!updaterUserSet) {
	    // Unlike cm_source, the user property is used as returned, with no fallback when it is
	    // missing or empty.
	    updaterUser = mkv.getProperties().getProperty(
		    "user");
	}
	if (!updaterComponentSet) {
	    updaterComponent = mkv.getProperties()
		    .getComponentName();
	}
	if (!updaterHostSet) {
	    try {
		// Resolved separately from affectedHost. On failure updaterHost keeps its current value.
		updaterHost = InetAddress.getLocalHost().getHostName();
	    } catch (UnknownHostException e) {
	    }
	}
    }
}
