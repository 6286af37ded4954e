/*
 * Declares a class-body evaluator configured through setters for default imports, class name,
 * extended class and implemented types, then queried with getClazz or used through createInstance,
 * which reads source from a Reader and may throw CompileException or IOException.
 */
package com.selvolix.commons.compiler;

import java.io.IOException;
import java.io.Reader;

public interface IClassBodyEvaluator extends ICookable
{
    /**
     * The default class name for scripts.
     */
    String DEFAULT_CLASS_NAME = "SC";

    void setDefaultImports(String[] defaultImports);

    void setClassName(String className);

    void setExtendedClass(Class extendedClass);

    void setExtendedType(Class extendedType);

    void setImplementedInterfaces(Class[] implementedTypes);

    void setImplementedTypes(Class[] implementedTypes);

    Class getClazz();

    Object createInstance(Reader reader) throws CompileException,
            IOException;
}
