/*
 * Extends ClassBodyEvaluator2 with expression setup and evaluation. It has setters for parameter
 * names and types, static flags and thrown exception types or names. evaluate takes its arguments
 * as an Object array and declares InvocationTargetException. Alongside the single-expression
 * calls, there are array-based variants: cook2, cook3, the index-taking evaluate and getMethod,
 * and the two-dimensional setOptional setters, which take one inner array per slot.
 */
package com.selvolix.compiler;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract interface ExpressionEvaluator extends ClassBodyEvaluator2
{
    public abstract void setDebugging(boolean debugging);

    public abstract void setParameterType(Class parameterType);

    public abstract void setParameterName(String parameterName);

    public abstract void setParameters(String[] parameterNames, Class[] parameterTypes);

    public abstract void setParameterTypes(Class[] parameterTypes);

    public abstract Object evaluate(Object[] arguments) throws InvocationTargetException;

    public abstract Method getMethod();

    public abstract void setStaticFlags(boolean[] staticFlags);

    public abstract void setThrownExceptionTypes(Class[] thrownExceptionTypes);

    public abstract void setParameterNames(String[] parameterNames);

    public abstract void setOptionalParameters(String[][] parameterNames, Class[][] parameterTypes);

    public abstract void setOptionalParameterTypes(Class[][] parameterTypes);

    /**
     * cook3 takes an array of Readers, and cook2 takes a file-name array next to the reader array;
     * both can throw CompileException or IOException.
     */
    public abstract void cook3(Reader[] readers) throws CompileException, IOException;

    public abstract void cook2(String[] fileNames, Reader[] readers) throws CompileException, IOException;

    public abstract void setExceptions(String[] exceptions) throws CompileException;

    public abstract void setExceptionNames(String[] names, String[] exceptionNames) throws CompileException;

    /**
     * These variants take an int index in front of the arguments, unlike evaluate(Object[]) and
     * getMethod(), which take none.
     */
    public abstract Object evaluate(int index, Object[] arguments) throws InvocationTargetException;

    public abstract Method getMethod(int index);

    /**
     * These overloads take the source directly, as a String or a Reader, with an expression type
     * and parameter names, and return an Object; only the Reader form also declares IOException.
     */
    public abstract Object evaluate(String expression, Class expressionType, String[] parameterNames) throws CompileException;

    public abstract Object evaluate(Reader reader, Class expressionType, String[] parameterNames) throws CompileException, IOException;
}
