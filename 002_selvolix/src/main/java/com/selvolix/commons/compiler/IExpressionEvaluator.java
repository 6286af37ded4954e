/*
 * Extends the script evaluator with setters for one or several expression types, evaluate over an
 * argument array, and two createFastEvaluator overloads taking the expression as a String or a
 * Reader.
 */
package com.selvolix.commons.compiler;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;

public interface IExpressionEvaluator extends IScriptEvaluator
{
    /**
     * ANY_TYPE is null, so passing it as an expression type passes null.
     */
    Class ANY_TYPE = null;

    void setExpressionType(Class expressionType);

    void setExpressionTypes(Class[] expressionTypes);

    Object evaluate(Object[] arguments)
            throws InvocationTargetException;

    Object createFastEvaluator(String expression, Class expressionType, String[] parameterNames)
            throws CompileException;

    Object createFastEvaluator(Reader reader, Class expressionType, String[] parameterNames)
            throws CompileException, IOException;
}
