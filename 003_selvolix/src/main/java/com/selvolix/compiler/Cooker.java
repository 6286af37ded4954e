/*
 * Contract for cooking source text through cook or cookFile overloads. Each input form has its own
 * overload: Reader, InputStream with optional encoding, String, File or file name. Most also
 * accept an optional file name, and all may throw CompileException. setParentClassLoader and
 * setDebuggingInformation configure the cooker.
 */
package com.selvolix.compiler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public interface Cooker {

    /**
     * Evaluated once, when the interface is initialized, as the parent of the system class loader;
     * ClassLoader.getParent may return null, which stands for the bootstrap loader.
     */
    ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader().getParent();

    /**
     * Names of two system properties for source debugging, one switching it on and one giving a
     * directory; this interface defines only the names.
     */
    String DEBUG_ENABLE_PROPERTY = "org.codehaus.janino.source_debugging.enable";

    String DEBUG_DIR_PROPERTY = "org.codehaus.janino.source_debugging.dir";

    public abstract void setParentClassLoader(ClassLoader optionalParentClassLoader);

    public abstract void setDebuggingInformation(boolean debugSource, boolean debugLines, boolean debugVars);

    public abstract void cook(String optionalFileName, Reader reader) throws CompileException, IOException;

    public abstract void cook(Reader reader) throws CompileException, IOException;

    public abstract void cook(InputStream inputStream) throws CompileException, IOException;

    public abstract void cook(String optionalFileName, InputStream inputStream) throws CompileException, IOException;

    public abstract void cook(InputStream inputStream, String encoding) throws CompileException, IOException;

    public abstract void cook(String optionalFileName, InputStream inputStream, String encoding) throws CompileException, IOException;

    public abstract void cook(String script) throws CompileException;

    public abstract void cook(String optionalFileName, String script) throws CompileException;

    public abstract void cookFile(File file) throws CompileException, IOException;

    public abstract void cookFile(File file, String encoding) throws CompileException, IOException;

    public abstract void cookFile(String fileName) throws CompileException, IOException;

    public abstract void cookFile(String fileName, String encoding) throws CompileException, IOException;
}
