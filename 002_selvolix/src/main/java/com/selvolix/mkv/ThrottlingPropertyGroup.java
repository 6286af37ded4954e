/*
 * Base for property groups whose values are integers from 0 to 240000. The constructor passes
 * every property that propertyValueIterator lists for the group name through acceptValue. A valid
 * value reaches onValueAccepted keyed by the property name with the group name cut off the front.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.properties.MkvPropertyGroup;

import java.util.Iterator;

public abstract class ThrottlingPropertyGroup implements MkvPropertyGroup {
   protected final Mkv mkv;
   protected final MkvLog log;
   private final String name;
   private final String description;
   private final int min_value = 0;
   private final int max_value = 240000;

   ThrottlingPropertyGroup(Mkv mkv, String name, String description) {
      this.mkv = mkv;
      this.name = name;
      this.description = description;
      this.log = mkv.getProperties().getDefaultConnectionQoS().getLog();
      MkvProperties prop = mkv.getProperties();

      // Subclass overrides of onValueAccepted run from here, before the subclass's own field
      // initializers.
      Iterator iterator = prop.propertyValueIterator(name);
      while(iterator.hasNext()) {
         String varname = (String)iterator.next();
         String value = prop.getProperty(varname);
         this.acceptValue(varname, value);
      }

   }

   abstract void onValueAccepted(String target, int value);

   public boolean acceptValue(String name, String value) {
      // For example, group name "thr." and property "thr.abc" give target "abc".
      String target = name.substring(this.getName().length());

      try {
         this.checkValue(name, value);
         this.onValueAccepted(target, Integer.parseInt(value.trim()));
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Trims before parsing, so " 500 " passes. "-1" or "240001" fail as out of range and "abc" as a
    * bad number format, both as MkvException.
    */
   public void checkValue(String name, String value) throws Throwable {
      try {
         int newval = Integer.parseInt(value.trim());
         if (newval < min_value || newval > max_value) {
            throw new MkvException("Out of range");
         }
      } catch (NumberFormatException ne) {
         throw new MkvException("Bad Number Format");
      }
   }

   public String getDefaultValue() {
      return "";
   }

   public String getName() {
      return this.name;
   }

   public String getDescription() {
      return this.description;
   }
}
