/*
 * Extends Cooker with setters that describe a class: default imports, class name, extended class
 * or type, and implemented interfaces or types. It adds getClazz, which returns a Class, and
 * createInstance, which takes a Reader and returns an Object.
 */
package com.selvolix.compiler;

import java.io.IOException;
import java.io.Reader;

public abstract interface ClassBodyEvaluator2 extends Cooker {
	public static final String prefix = "SC";
	public void setDefaultImports(String[] defaultImports);

	public void setClassName(String className);

	public void setExtendedClass(Class extendedClass);

	public void setExtendedType(Class extendedType);

	public void setImplementedInterfaces(Class[] implementedInterfaces);

	public void setImplementedTypes(Class[] implementedTypes);

	public Class getClazz();

	public Object createInstance(Reader reader) throws CompileException,
			IOException;
}
