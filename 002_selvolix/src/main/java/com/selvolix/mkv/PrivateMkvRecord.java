/*
 * Subclasses MkvRecord with constructors that take an Mkv or fall back to Mkv.getInstance(), plus
 * a local variant, and adds a publish manager lookup to both publish assertions.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvRecord extends MkvRecord {
   public PrivateMkvRecord(Mkv mkv, String name, String type) throws MkvException {
      super(mkv, name, type);
   }

   public PrivateMkvRecord(String name, String type) throws MkvException {
      super(Mkv.getInstance(), name, type);
   }

   /**
    * Passes the component name from the Mkv properties and the current getTimeStamp() to the
    * superclass, then flags the record as local.
    */
   public PrivateMkvRecord(Mkv mkv, String name, String orig, String type) throws MkvException {
      super(mkv, name, mkv.getProperties().getComponentName(), orig, type, getTimeStamp());
      this.IsLocal = true;
   }

   @Override
   public void assertPublish(Mkv mkv) {
      super.assertPublish(mkv);
      assert mkv.getPublishManager().getMkvRecord(this.getName()) == this;
   }

   @Override
   public void assertUnpublish(Mkv mkv) {
      super.assertUnpublish(mkv);
      assert mkv.getPublishManager().getMkvRecord(this.getName()) != this;
   }
}
