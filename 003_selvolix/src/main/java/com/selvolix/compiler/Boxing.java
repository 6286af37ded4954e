/*
 * Static box overloads turn each primitive into its wrapper. box(boolean) returns the shared
 * Boolean.TRUE or Boolean.FALSE, while the other primitive overloads allocate a new wrapper on
 * every call. box(Object) returns its argument unchanged, so one call name fits any argument type.
 */
package com.selvolix.compiler;

public final class Boxing {
    private Boxing() {
    }

    public static Boolean box(boolean v) {
        return v?Boolean.TRUE:Boolean.FALSE;
    }

    public static Byte box(byte v) {
        return new Byte(v);
    }

    public static Short box(short v) {
        return new Short(v);
    }

    public static Integer box(int v) {
        return new Integer(v);
    }

    public static Long box(long v) {
        return new Long(v);
    }

    public static Character box(char v) {
        return new Character(v);
    }

    public static Float box(float v) {
        return new Float(v);
    }

    public static Double box(double v) {
        return new Double(v);
    }

    public static Object box(Object v) {
        return v;
    }
}
