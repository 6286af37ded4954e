/*
 * Subclasses MkvType with constructors mirroring PrivateMkvRecord, and adds assertion checks that
 * a type was built from the given field names and types and that the publish manager maps its name
 * to it only while published.
 */
package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;

@Keep
@KeepPublicClassMemberNames
public class PrivateMkvType extends MkvType {
   public PrivateMkvType(Mkv mkv, String name, String[] fields, MkvFieldType[] types) throws MkvException {
      super(mkv, name, fields, types);
   }

   public PrivateMkvType(String name, String[] fields, MkvFieldType[] types) throws MkvException {
      super(Mkv.getInstance(), name, fields, types);
   }

   public PrivateMkvType(Mkv mkv, String name, String orig, String[] fields, MkvFieldType[] types) throws MkvException {
      super(mkv, name, mkv.getProperties().getComponentName(), orig, fields, types, getTimeStamp());
      this.IsLocal = true;
   }

   /**
    * Checks each field j by name and by index: it sits at index j, has types[j] as its type, and
    * has bit j set in the all-field mask. The 65 positions after the last field must be clear.
    * With assertions disabled, only the mask fetch and its push run.
    */
   public void assertLocalCreation(Mkv mkv, String name, String[] names, MkvFieldType[] types) {
      this.assertLocalCreation(name, MkvObjectType.TYPE);
      int[] allfieldmask = this.getAllFieldMask();

      try {
         int count = names.length;

         int j;
         for(j = 0; j < count; ++j) {
            assert Bits.isbitset(allfieldmask, j);

            assert this.getFieldIndex(names[j]) == j;

            assert this.getFieldType(names[j]) == types[j];

            assert this.getFieldType(j) == types[j];
         }

         for(j = count; j < count + 65; ++j) {
            assert !Bits.isbitset(allfieldmask, j);
         }
      } finally {
         // The mask goes to SIntArrayPool even when an assertion throws.
         SIntArrayPool.push(allfieldmask);
      }

   }

   @Override
   public void assertPublish(Mkv mkv) {
      super.assertPublish(mkv);
      assert mkv.getPublishManager().getMkvType(this.getName()) == this;
   }

   @Override
   public void assertUnpublish(Mkv mkv) {
      super.assertUnpublish(mkv);
      assert mkv.getPublishManager().getMkvType(this.getName()) != this;
   }
}
