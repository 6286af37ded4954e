/*
 * Configures a commons-lang ToStringStyle for compact log output. It prints no class name, no
 * identity hash and no outer content brackets, separates fields with spaces and wraps each value
 * in braces, so a field user with value bob prints as "user {bob}". Collections and maps are
 * rendered by overridden detail methods that also brace their contents.
 */
package com.selvolix.jmix.logging;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

@Keep
@KeepPublicClassMemberNames
public class JmixToStringStyle extends ToStringStyle {

    private static final long serialVersionUID = -2812194590633349375L;

    /**
     * Default style to be used across Jmix for the
     * {@link #toString()} implementation.
     */
    public static final JmixToStringStyle JMIX_DEFAULT = new JmixToStringStyle();

    /**
     * Constructor.
     * <p>
     * Use the static constant rather than instantiating.
     */
    public JmixToStringStyle() {
	super();
	// Both separators are a single space. Combined with appendFieldStart and appendFieldEnd, two
	// fields print as "a {1} b {2}", because the closing brace is written before the parent's
	// field separator.
	super.setFieldSeparator(" ");
	super.setFieldNameValueSeparator(" ");
	setUseClassName(false);
	setUseIdentityHashCode(false);
	setSizeStartText("size {");
	setSizeEndText("}");
	setSummaryObjectStartText("{");
	setSummaryObjectEndText("}");
	setContentStart("");
	setContentEnd("");
    }

    // wrap each field value with brackets, e.g. {value}
    @Override
    protected void appendFieldStart(StringBuffer buffer, String fieldName) {
	super.appendFieldStart(buffer, fieldName);
	buffer.append("{");
    }

    @Override
    protected void appendFieldEnd(StringBuffer buffer, String fieldName) {
	buffer.append("}");
	super.appendFieldEnd(buffer, fieldName);
    }

    @Override
    protected void appendDetail(StringBuffer buffer, String fieldName,
	    Collection coll) {
	// A non-empty collection [a, b] becomes "{a} {b}". An empty collection appends nothing, not
	// even braces, so the field shows only its name and the surrounding braces.
	Iterator i = coll.iterator();
	if (i.hasNext()) {
	    StringBuilder sb = new StringBuilder();
	    sb.append('{');
	    while (true) {
		Object e = i.next();
		sb.append(e == this ? "(this Collection)" : e);
		if (!i.hasNext()) {
		    break;
		}
		sb.append("} {");
	    }
	    sb.append('}');
	    buffer.append(sb);
	}
    }

    @Override
    protected void appendDetail(StringBuffer buffer, String fieldName, Map map) {
	// Each entry becomes "key {value}", with a space between entries, so a map {x=1, y=2} prints
	// "x {1} y {2}". An empty map appends nothing.
	Iterator<Map.Entry<Object, Object>> i = map.entrySet().iterator();
	if (i.hasNext()) {
	    StringBuilder sb = new StringBuilder();
	    while (true) {
		Map.Entry<Object, Object> e = i.next();
		Object key = e.getKey();
		Object value = e.getValue();
		sb.append(key == this ? "(this Map)" : key);
		sb.append(" {");
		sb.append(value == this ? "(this Map)" : value);
		sb.append('}');
		if (!i.hasNext()) {
		    break;
		}
		sb.append(' ');
	    }
	    buffer.append(sb);
	}
    }
}
