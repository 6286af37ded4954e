/*
 * Extends ExpressionEvaluator with setters for a return type and thrown exceptions. It also
 * redeclares three inherited evaluate forms: by argument array, by String source and by Reader
 * source.
 */
package com.selvolix.compiler;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;

public abstract interface ScriptEvaluator extends ExpressionEvaluator
{
    public static final Class nullClass = null;

    public abstract void setReturnType(Class returnType);

    public abstract void setThrownExceptions(Class[] thrownExceptions);

    @Override
    public abstract Object evaluate(Object[] arguments) throws InvocationTargetException;

    @Override
    public abstract Object evaluate(String expression, Class expressionType, String[] parameterNames) throws CompileException;

    @Override
    public abstract Object evaluate(Reader reader, Class expressionType, String[] parameterNames) throws CompileException, IOException;
}
