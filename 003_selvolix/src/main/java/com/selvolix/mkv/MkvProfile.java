package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;

/**
 * A MkvProfile corresponds to a profile hosted on the platform server
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvProfile {
	private final Mkv mkv;
	private final int id;
	private final String name;
	
	/**
	 * Nothing is cached. Users and groups are fetched from the platform on every call through mkv.
	 */
	MkvProfile(Mkv mkv, int id, String name){
		this.mkv=mkv;
		this.id=id;
		this.name=name;
	}
	
	/**
	 * @return the name of this profile
	 */
	public String getName(){
		return name;
	}

	/**
	 * @return the id of this profile
	 */
	public int getID(){
		return id;
	}
	
	/**
	 * @return the list of ids of users contained in this profile.
	 * @see MkvUser#getID()
	 */
	public final Collection<Integer> getUserIDs(){		
		return mkv.getPlatform().getProfileUserIDs(getID());
	}
	
	/**
	 * @return the list of user objects contained in this profile.
	 * @see MkvUser#getID()
	 * @see MkvPlatform#getUsersByIDs(Collection)
	 */
	public Collection<MkvUser> getUsers(){		
		// Resolves the current user IDs into user objects, so each call costs two platform
		// lookups.
		return mkv.getPlatform().getUsersByIDs(getUserIDs());
	}
	
	/**
	 * @return the list of ids of groups contained in this profile.
	 * @see MkvGroup#getID()
	 */
	public final Collection<Integer> getGroupIDs(){
		return mkv.getPlatform().getProfileGroupIDs(getID());
	}
	
	/**
	 * @return the list of group objects contained in this profile.
	 * @see MkvGroup#getID()
	 * @see MkvPlatform#getGroupsByIDs(Collection)
	 */
	public Collection<MkvGroup> getGroups(){		
		return mkv.getPlatform().getGroupsByIDs(getGroupIDs());
	}
	
	@Override
	public String toString(){
		// An id of 7 with the name desk gives "7:desk".
		return id+":"+name;
	}

}
