/*
 * Derives a numeric comparison tolerance from a number's written form.
 */
package com.selvolix.tprm.robotframework;

public class RFUtil {

	public static double getPrecision(String num) {
		int pos = num.indexOf('.');
	
		if (pos == -1) {
			return 0.0001;
		} else {
			// For "1.25" this is 4-1+3 = 6, giving 1e-6.
			double prec = num.length() - pos + 3;
			return Math.pow(10, -prec);
		}
	}
	
}
