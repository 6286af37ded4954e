/*
 * Settings of one entitlement namespace: whether it is enabled, whether it uses flat rules,
 * whether it is profile aware, its external source name, and a three-state activity flag.
 * Constructors fill unspecified settings with enabled true, the other flags false, no external
 * source and activity -1. Package-private setters and copyFrom update an existing instance in
 * place.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public class MkvNamespace implements IMkvESNamespaceAvailabilityListener.IMkvNamespace {
	private String name;
	private boolean enabled;
	private boolean flatRules;
	private boolean profileAware;
	private String extSource;
	/**
	 * -1 means not yet known, 1 active and 0 inactive; only 1 counts as active.
	 */
	private int activeState;
	
	public MkvNamespace(String name) {
		assign(name, true, false, false, null, -1);
	}

	public MkvNamespace(String name, boolean profileAware) {
		assign(name, true, false, profileAware, null, -1);
	}

	public MkvNamespace(String name, String extSource) {
		assign(name, true, false, false, extSource, -1);
	}

	public MkvNamespace(String name, boolean enabled, boolean profileAware, String extSource) {
		assign(name, enabled, false, profileAware, extSource, -1);
	}

	public MkvNamespace(String name, boolean enabled, boolean flatRules, boolean profileAware, String extSource) {
		assign(name, enabled, flatRules, profileAware, extSource, -1);
	}

	public MkvNamespace(String name, boolean enabled, boolean flatRules,  boolean profileAware, String extSource, int active) {
		assign(name, enabled, flatRules, profileAware, extSource, active);
	}
	
	private void assign(String name, boolean enabled, boolean flatRules, boolean profileAware, String extSource, int active) {
		this.name = name;
		this.enabled =enabled;
		this.flatRules=flatRules;
		this.profileAware =profileAware;
		this.extSource =extSource;
		this.activeState = active;
		
	}
	
	@Override
	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFlatRules() {
		return flatRules;
	}

	public boolean isProfileAware() {
		return profileAware;
	}

	public String getExtSource() {
		return extSource;
	}

	public boolean isActive() {
		return activeState == 1;
	}

	public int getActive () {
		return activeState;
	}
	
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	void setFlatRules(boolean flatRules) {
		this.flatRules = flatRules;
	}

	void setProfileAware(boolean profileAware) {
		this.profileAware = profileAware;
	}

	void setExtSource(String extSource) {
		this.extSource = extSource;
	}

	/**
	 * Returns whether the state changed. Example: from -1, updateActive(true) sets 1 and returns
	 * true, and a second identical call returns false.
	 */
	synchronized boolean updateActive( boolean active ) {
		int prev = activeState;
		activeState = active ? 1: 0;
		return prev != activeState;
	}
	
	/**
	 * A null argument is ignored. An activity of -1 in the source is not copied, so refreshing
	 * settings keeps a known activity state.
	 */
	synchronized void copyFrom( MkvNamespace novelty ) {
		if ( null != novelty ) {
			name=novelty.name;
			enabled = novelty.enabled;
			flatRules = novelty.flatRules;
			profileAware = novelty.profileAware;
			extSource = novelty.extSource;
			if ( novelty.activeState != -1) {
				activeState = novelty.activeState;
			}
		}		
	}
	
	@Override
	public String toString() {
		return "Namespace: " + name + ", Enabled: " + enabled + ", FlatRules: " + flatRules + ", ProfileAware: " + profileAware + ", ExtSource: " + extSource + ", Active: " + activeState;
	}
}
