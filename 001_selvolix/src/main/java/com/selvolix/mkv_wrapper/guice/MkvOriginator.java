/*
 * Qualifier for fields and parameters: MkvProviderModule binds a String marked with it to the
 * component name read from MkvProperties. Runtime retention lets Guice see the annotation.
 */
package com.selvolix.mkv_wrapper.guice;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Target({ ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Keep
@KeepPublicClassMemberNames
public @interface MkvOriginator {

}
