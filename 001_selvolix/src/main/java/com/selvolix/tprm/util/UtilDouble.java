/*
 * Parses numbers written as text and compares doubles within a tolerance. precision and tolerance
 * are static, so setPrecision changes every later almostEqual call in the process. The static
 * block starts them at 8 digits, a tolerance of 1e-8. almostEqual(Object, Object) first runs both
 * sides through valueOf, so text such as "1,000" can be compared with a Double.
 */
package com.selvolix.tprm.util;

import com.selvolix.tprm.mkv.MkvLogger;

public class UtilDouble
{
	private static int precision;
	private static double tolerance;
	
	static
	{
		resetPrecision();	
	}
	
	public final static void setPrecision(int precision)
	{
		// Tolerance is ten to the minus precision: setPrecision(3) gives 0.001. Each change is
		// logged.
		tolerance = 1/Math.pow(10.0, precision);
		UtilDouble.precision = precision;
		MkvLogger.getLogger().add(
			"UtilDouble::setPrecision: Precision{"+precision+"}, tolerance{"+tolerance+"}");
	}
	
	public final static void resetPrecision()
	{
		setPrecision(8);
	}
	
	public final static int getPrecision()
	{
		return precision;
	}
	
	public static double valueOf(Object object)
	{
		// A Double is returned as is; any other object, an Integer included, is parsed from its
		// toString.
		if (object instanceof Double) return (double) object;
		return valueOf(object.toString());
	}
	
	public static double valueOf(String numStr)
	{
		// An empty string gives 0. Special words are then matched ignoring case before any numeric
		// parsing, and "DNan" maps to the fixed value -9e99 rather than NaN.
		if(numStr.isEmpty())
		   return 0;
	   if("Nan".equalsIgnoreCase(numStr))
		 return Double.NaN;
	   if("DNan".equalsIgnoreCase(numStr))
			 return -9e99;
	   if("-Infinity".equalsIgnoreCase(numStr) || "-Inf".equalsIgnoreCase(numStr))
		 return Double.NEGATIVE_INFINITY;
	   if("+Infinity".equalsIgnoreCase(numStr) || "Infinity".equalsIgnoreCase(numStr) || "+Inf".equalsIgnoreCase(numStr) || "Inf".equalsIgnoreCase(numStr))
		 return Double.POSITIVE_INFINITY;
	   
	   double factor = 1;
	   // Surrounding parentheses mean a negative number, commas are stripped, and a trailing
	   // percent sign divides by 100, in that order: "(1,234.5%)" gives -12.345.
	   if(numStr.charAt(0) == '(' && numStr.charAt(numStr.length() - 1) == ')') {
		   	factor *= -1;
			numStr = numStr.substring(1, numStr.length() - 1);
	   }
	   if(numStr.contains(",")) {
		   numStr = numStr.replaceAll(",", "");
	   }
	   if(numStr.charAt(numStr.length() - 1) == '%') {
		   factor /= 100;
		   numStr = numStr.substring(0, numStr.length() - 1);
	   }
	   // Any remaining text that is not a valid double makes parseDouble throw
	   // NumberFormatException.
	   return Double.parseDouble(numStr) * factor;
	}
	
	public static boolean almostEqual(double num1, double num2)
	{
		 boolean result;
		 // Two finite values match when they differ by at most the tolerance. With precision 3,
		 // 199.9996 and 199.9998 differ by 0.0002 and match, while 199.9996 and 199.9958 differ by
		 // 0.0038 and do not.
		 if(!Double.isInfinite(num1) && !Double.isInfinite(num2) && !Double.isNaN(num1) && !Double.isNaN(num2)) {
			 result = Math.abs(num1 - num2) <= tolerance;
		 } else {
			 // Two NaNs count as equal here, unlike with ==. An infinity matches only the same
			 // infinity, and a non-finite value never matches a finite one.
			 if(Double.isNaN(num1) && Double.isNaN(num2))
				 result = true;
			 else
				result = num1 == num2;
		 }
		 return result;
	}
	
	public static boolean almostEqual(Object obj1, Object obj2)
	{
		double num1 = valueOf(obj1);
		double num2 = valueOf(obj2);
		return almostEqual(num1, num2);
	}
	
	/**
	 * Demonstrates almostEqual at precision 3 and then at 8, leaving the shared precision at 8.
	 */
	public static void main(String[] args) {
		UtilDouble.setPrecision(3);
		Double d1 = 199.9998d, d2 = 199.9998d;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		d1 = 199.9996d;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		d2 = 199.9958d;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		d2 = 200d;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		d1 = 199.9986d;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		
		UtilDouble.setPrecision(8);
		d1 = 199.999999997;
		d2 = 199.999999999;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		d2 = 200d;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
		d1 = 199.999999987;
		d2 = 199.999999999;
		System.out.println("Comparing....{" + d1.toString() + "," + d2.toString() +" with precision, tolerence {" + precision + "," + tolerance +"}..................." + (UtilDouble.almostEqual(d1, d2)?"True":"False"));
	}
}
