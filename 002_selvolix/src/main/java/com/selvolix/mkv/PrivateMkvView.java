/*
 * Subclasses MkvView as a view flagged local, with a short constructor that fills in the source
 * and origin itself.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvView extends MkvView {
   public PrivateMkvView(Mkv mkv, String name, String from, String orig, String[] fields, int ts) throws MkvException {
      super(mkv, name, from, orig, fields, ts);
      this.IsLocal = true;
   }

   public PrivateMkvView(Mkv mkv, String name, String[] fields) throws MkvException {
      // Uses the component name as both from and orig, and stamps the view with the current time.
      this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, fields, MkvObject.getTimeStamp());
   }
}
