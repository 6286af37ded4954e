/*
 * Extends ICookable with one accessor that returns a ClassLoader.
 */
package com.selvolix.commons.compiler;

public interface ISimpleCompiler extends ICookable
{
    ClassLoader getClassLoader();
}
