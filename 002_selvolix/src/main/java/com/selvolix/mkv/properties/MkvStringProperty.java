/*
 * Describes a named string setting with a required default and description and an optional regular
 * expression. checkValue passes any value when no pattern is set; otherwise the whole value must
 * match.
 */
package com.selvolix.mkv.properties;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.regex.Pattern;

@Keep
@KeepPublicClassMemberNames
public class MkvStringProperty implements MkvProperty {

	private final String           name;
	private final String           def;
	private final String           description;
	private final Pattern          pattern; 
	
	public MkvStringProperty(String name 				, 
							 String def  			 	, 
							 String description   		){
		
		// A null pattern makes checkValue accept every value.
		this(name,def,description, (Pattern) null);
	}

	public MkvStringProperty(String name 				, 
			String def  			 	, 
			String description   		,
			String regexp){
	
		// The regexp is compiled here, so a malformed one fails construction with
		// PatternSyntaxException.
		this(name,def,description,Pattern.compile(regexp));
	}
	
	/**
	 * Package-private, and both public constructors delegate to it. Name, description and def must
	 * be non-null, while pattern may be null.
	 */
	MkvStringProperty(String name 				, 
					   String def  			 	, 
					   String description   		,
					   Pattern pattern          ){

		if (name == null 					|| 
			description == null 			||
			def == null ) {
			
			throw new NullPointerException();
		}

		this.name                   = name;
		this.def                    = def;
		this.description       		= description;
		this.pattern           		= pattern;
	}
	
	
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDefaultValue()
	{
		return def;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}	
	
	@Override
	public void checkValue(String value) throws Throwable {

		if (pattern != null) {
			// matches() needs the whole string to match: with [a-z]+, "abc" passes but "abc1"
			// throws MkvException.
			if (!pattern.matcher(value).matches()) {
				throw new MkvException("String format exception");
			}
		}
	}

	@Override
	public boolean acceptValue(String value) {
		return false;
	}	
}
