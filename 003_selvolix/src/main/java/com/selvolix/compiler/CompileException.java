/*
 * Compilation error carrying an optional Location and optional cause, both passed unchanged to
 * LocatedException, whose getMessage puts the location first.
 */
package com.selvolix.compiler;

public class CompileException extends LocatedException {
    public CompileException(String message, Location optionalLocation) {
        super(message, optionalLocation);
    }

    public CompileException(String message, Location optionalLocation, Throwable cause) {
        super(message, optionalLocation, cause);
    }
}
