package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvChain extends MkvChain {

  /**
   * Chain object constructor, creates a not unique not local <code>Chain
   * </code>
   */
  public PrivateMkvChain(
        Mkv mkv,
        String name,
        String type)
        throws MkvException {

    super(mkv, name, type, false);
  }

  /**
   * Chain object constructor, creates a not local <code>Chain</code>
   */
  public PrivateMkvChain(
        Mkv mkv,
        String name,
        String type,
        boolean unique)
        throws MkvException {

    super(mkv, name, type, unique);
  }

  /**
   * Chain object constructor, creates a not unique local <code>Chain</code>
   */
  public PrivateMkvChain(
    Mkv mkv, 
    String name, 
    String orig, 
    String type)
    throws MkvException {

    // From is this component's own name, with the current time as timestamp.
    super(mkv, name, mkv.getProperties().getComponentName(), orig, type, getTimeStamp(), false);

    // Set after super because Java requires the base constructor to run first; only the two
    // constructors taking orig mark the chain local.
    IsLocal = true;
  }

  /**
   * Chain object constructor, creates a local <code>Chain</code>
   */
  public PrivateMkvChain(
    Mkv mkv,
    String name,
    String orig,
    String type,
    boolean unique)
    throws MkvException {

    super(mkv, name, mkv.getProperties().getComponentName(), orig, type, getTimeStamp(), unique);

    IsLocal = true;
  }

  public void assertPublish(
    	Mkv mkv) {
	  	super.assertPublish(mkv);
	  	// A Java assert, checked only when assertions are enabled; the publish manager must hold
	  	// this exact instance under the name.
	  	assert(mkv.getPublishManager().getMkvChain(getName()) == this);
  }
  
  public void assertUnpublish(
		Mkv mkv) {
  	super.assertUnpublish(mkv);
  	// After unpublish the name must no longer map to this instance.
  	assert(mkv.getPublishManager().getMkvChain(getName()) != this);
  }

}
