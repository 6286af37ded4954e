/*
 * Formats the low byte of a value as two uppercase hex digits, padding values below 16 with a
 * leading zero, followed by a space unless putSpaces is false; for example 0x1A5 gives "A5 " and 7
 * gives "07 ".
 */
package com.selvolix.utils;

final class DeaFormat {
   final Long v;
   final boolean fillzero;
   final boolean putSpaces;

   DeaFormat(long value, boolean putSpaces) {
      this.putSpaces = putSpaces;
      v = new Long(value & 0xFF);
      if((value & 0xFF) < 16)
         fillzero = true;
      else
         fillzero = false;
   }

   DeaFormat(long value) { 
      this(value, true);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      if(fillzero) 
         sb.append("0");
      sb.append(Long.toHexString(v.longValue()).toUpperCase());

      if(putSpaces)
         sb.append(" ");

      return new String(sb);
   }
}
