/*
 * Pattern object whose constructors either delegate straight to MkvPattern or, when given from,
 * orig and a timestamp, build a pattern marked local. publish and unpublish pass this object to
 * the owning instance's publish manager.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvPattern extends MkvPattern {
    
  public PrivateMkvPattern(String pattern, String enumName) throws MkvException {
    super(pattern, enumName);  
  }
  
  /**
   * Pattern constructor for specified Mkv obj
   */
  public PrivateMkvPattern(
    Mkv mkv, 
    String pattern, 
    String enumName)
    throws MkvException {
    super(mkv, pattern, enumName);
  }

  /**
   * Pattern constructor, creates a local pattern
   */
  public PrivateMkvPattern(
    Mkv mkv,
    String pattern,
    String from,
    String orig,
    String enumName,
    int ts)
    throws MkvException {

    super(mkv, pattern, from, orig, enumName, ts);
    // IsLocal is set only after super, because Java requires the parent constructor to run first.
    IsLocal = true;
  }

  /**
   * Pattern constructor
   */
  public PrivateMkvPattern(
    Mkv mkv,
    String pattern,
    String orig,
    String enumName)
    throws MkvException {
    // Fills from with the instance's configured component name and the timestamp with the current
    // one, then goes through the local constructor, so the result is also local.
    this(mkv, pattern, mkv.getProperties().getComponentName(), orig, enumName,
         getTimeStamp());
  }

  public void assertPublish(
    	Mkv mkv) {
	  	super.assertPublish(mkv);
  }
  
  public void assertUnpublish(
		Mkv mkv) {
  	super.assertUnpublish(mkv);
  }  

  /**
   * Method for publishing the <code>Pattern</code> object 
   */
  public void publish() throws MkvObjectNotLocalException, MkvException {
    mkv.getPublishManager().publishObject_int(this, false);
  }
  
  /**
   * Method used to remove the <code>Pattern</code> object  
   */
  public void unpublish()
      throws MkvObjectNotLocalException, MkvObjectNotAvailableException
  {
    mkv.getPublishManager().unpublishObject_int(this, false);      
  }
  
}
