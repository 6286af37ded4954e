package com.selvolix.isf.modules.annotation;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate that the class it is attached to has been designed to
 * be a main class for an ISF module
 * 
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Keep
@KeepPublicClassMemberNames
public @interface ModuleInfo {
    /**
     * Group information of the ISF module
     * 
     * @return string representing group
     */
    String group();

    /**
     * Name of the ISF module
     * 
     * @return string representing module name
     */
    String name();

    /**
     * Qualifier of the module instance
     * 
     * @return string representing required module qualifier
     */
    String qualifier() default "default";
}
