/*
 * Integer parsing helpers and a range builder that lists start, start+step and so on, up to but
 * excluding stop.
 */
package com.selvolix.tprm.util;

public class UtilInteger
{
	public static int valueOf(Object obj)
	{
		if( obj instanceof Integer) return (int)obj;
		return valueOf(obj.toString());
	}
	
	public static int valueOf(String str)
	{
		return Integer.parseInt(str);
	}
	
	public static int[] range(int stop) {
		return range(0, stop, 1);
	}
	public static int[] range(int start, int stop) {
		return range(start, stop, 1); 
	}
	public static int[] range(int start, int stop, int step) {
		if(step == 0) throw new IllegalArgumentException("range step must not be zero");
		// Size is the ceiling of the span over the step: range(0, 10, 3) gives 12/3 = 4 entries
		// (0, 3, 6, 9), and range(10, 0, -3) gives -12/-3 = 4 entries (10, 7, 4, 1). A step
		// pointing away from stop leaves size 0 and an empty array.
		int size = 0;
		if( step > 0 && stop > start) {
			size = (stop - start + step - 1) / step;
		}
		else if (step < 0 && stop < start) {
			size = (stop - start + step + 1) / step;
		}
		int [] rng =  new int[size];
		for(int i=0; i < rng.length; i++) {
			rng[i] = start + i*step;
		}
		return rng;
	}
}
