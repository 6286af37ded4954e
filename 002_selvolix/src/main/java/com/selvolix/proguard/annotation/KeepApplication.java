/*
 * Element-free marker annotation for type declarations, recorded in class files but not exposed to
 * runtime reflection, itself annotated Keep.
 */
package com.selvolix.proguard.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
@Documented
@Keep
public @interface KeepApplication {
	// empty
}
