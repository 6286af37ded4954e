/*
 * A Cooker that also hands out a ClassLoader through getClassLoader.
 */
package com.selvolix.compiler;

public interface ClassLoaderCooker extends Cooker {
    ClassLoader getClassLoader();
}
