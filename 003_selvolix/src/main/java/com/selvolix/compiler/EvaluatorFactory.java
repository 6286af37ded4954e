/*
 * Factory interface that names an evaluator family and its default class name. It hands out
 * script, expression and class-body evaluators, a class-loader cooker, and SourceClassLoader
 * instances, one of them built over a given parent loader.
 */
package com.selvolix.compiler;

public interface EvaluatorFactory {
	public String getName();

	public String getDefaultClassName();

	public ScriptEvaluator getScriptEvaluator();

	public ExpressionEvaluator getExpressionEvaluator();

	public ClassBodyEvaluator2 getClassBodyEvaluator();

	public ClassLoaderCooker getClassLoaderCooker();

	public SourceClassLoader getLocation();

	public SourceClassLoader createEvaluatorFactory(ClassLoader parentClassLoader);
}
