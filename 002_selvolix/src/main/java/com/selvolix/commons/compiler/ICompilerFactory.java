package com.selvolix.commons.compiler;

/**
 * Factory for the evaluators and loaders of one implementation. Each new method returns a fresh
 * object of its kind.
 */
public interface ICompilerFactory
{
    /**
     * @return the Id of the particular implementation of the <b >Janino API</b>
     */
    String getId();

    /**
     * @return Version info for the particular implementation of the <b>Janino
     *         API</b>
     */
    String getImplementationVersion();

    IExpressionEvaluator newExpressionEvaluator();

    IScriptEvaluator newScriptEvaluator();

    IClassBodyEvaluator newClassBodyEvaluator();

    ISimpleCompiler newSimpleCompiler();

    /**
     * This overload takes no parent loader. The overload below takes one explicitly.
     */
    AbstractJavaSourceClassLoader newJavaSourceClassLoader();

    /**
     * Create a {@link AbstractJavaSourceClassLoader} with the given <tt>parentClassLoader</tt>.
     *
     * @return a newly created {@link AbstractJavaSourceClassLoader}
     */
    AbstractJavaSourceClassLoader
    newJavaSourceClassLoader(ClassLoader parentClassLoader);
}
