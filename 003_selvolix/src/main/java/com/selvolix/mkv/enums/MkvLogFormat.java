/*
 * Names the log output encodings as four shared instances, ASCII (0), NATIVE (1), UTF8 (2) and
 * UNICODE (3), each labelled with its field name. The private constructor keeps these the only
 * instances. intValue exposes the code, and this class offers no lookup from a code back to an
 * instance.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public final class MkvLogFormat
{
    public static final int ASCII_code   = 0;
    public static final int NATIVE_code  = 1;
    public static final int UTF8_code    = 2;
    public static final int UNICODE_code = 3;
    
    public static final MkvLogFormat ASCII = new MkvLogFormat(ASCII_code, "ASCII");
    public static final MkvLogFormat NATIVE = new MkvLogFormat(NATIVE_code, "NATIVE");
    public static final MkvLogFormat UTF8 = new MkvLogFormat(UTF8_code, "UTF8");
    public static final MkvLogFormat UNICODE = new MkvLogFormat(UNICODE_code, "UNICODE");
    
    public int intValue()
    {
        return code;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
    private final int code;
    private final String label;

    private MkvLogFormat(int code, String label)
    {
        this.code = code;
        this.label = label;
    }
}
