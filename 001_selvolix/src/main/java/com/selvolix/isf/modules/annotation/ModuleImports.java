package com.selvolix.isf.modules.annotation;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate that the marked main class requires the specified
 * ISF modules to run
 * 
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Keep
@KeepPublicClassMemberNames
public @interface ModuleImports {
	// Entries are written as group:name, as in "isf.bus:mkv_wrappers".
	String[] modules();
}
