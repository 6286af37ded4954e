/*
 * Group form of the string setting, holding a name, default, description and optional compiled
 * pattern. Unlike MkvStringProperty, the default may be null. checkValue ignores its name argument
 * and tests only the value against the pattern.
 */
package com.selvolix.mkv.properties;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.regex.Pattern;

@Keep
@KeepPublicClassMemberNames
public class MkvStringPropertyGroup implements MkvPropertyGroup {

	private final String           name;
	private final String           def;
	private final String           description;
	private final Pattern          pattern; 
	
	public MkvStringPropertyGroup(String name 				, 
									String def  			 	, 
									String description   		){
		
		this(name,def,description, (Pattern) null);
	}

	public MkvStringPropertyGroup(String name 				, 
			String def  			 	, 
			String description   		,
			String regexp){
	
		// The regexp is compiled at construction, so a malformed expression throws
		// PatternSyntaxException here.
		this(name,def,description,Pattern.compile(regexp));
	}
	
	MkvStringPropertyGroup(String name 				, 
					   	String def  			 	, 
					   	String description   		,
					   	Pattern pattern          ){

		// Only name and description are required; def is stored as given, so getDefaultValue can
		// return null.
		if (name == null 					|| 
			description == null 			) {
			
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
		return (String)def;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}	
	
	@Override
	public void checkValue(String name, String value) throws Throwable {

		// Every name is checked against the same single pattern. Without a pattern any value
		// passes; with one, the entire value must match.
		if (pattern != null) {
			if (!pattern.matcher(value).matches()) {
				throw new MkvException("String format exception");
			}
		}
	}

	@Override
	public boolean acceptValue(String name , String value) {
		return false;
	}	
}
