/*
 * Gives cached objects a name, which RFCache uses as their map key.
 */
package com.selvolix.tprm.robotframework;

public interface IRFObject {

	public String getName();

}
