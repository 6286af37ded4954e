package com.selvolix.compiler;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Exception that carries an explicit cause. When the reflective initCause lookup fails, the cause
 * is kept in the local field, which getCause returns.
 */
public class ChainedException extends Exception {
    private Throwable cause = null;
    /**
     * Resolved once when the class loads. Null means initCause(Throwable) stores the cause in the
     * local field instead.
     */
    private static final Method initCauseMethod = lookupInitCauseMethod();
    /**
     * True when the runtime's Throwable declares getCause, so its printStackTrace already prints the
     * cause.
     */
    private static final boolean throwablePrintsCause = lookupThrowableGetCause();

    private static boolean lookupThrowableGetCause() {
        try {
            Throwable.class.getMethod("getCause", new Class[0]);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static Method lookupInitCauseMethod() {
        try {
            return Exception.class.getDeclaredMethod("initCause", new Class[]{Throwable.class});
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public ChainedException() {
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable optionalCause) {
        super(message);
        this.initCause(optionalCause);
    }

    /**
     * The message is copied from the cause, so a null cause gives a null message.
     */
    public ChainedException(Throwable optionalCause) {
        super(optionalCause == null?null:optionalCause.getMessage());
        this.initCause(optionalCause);
    }

    @Override
    public Throwable initCause(Throwable optionalCause) {
        if(initCauseMethod == null) {
            this.cause = optionalCause;
        } else {
            try {
                initCauseMethod.invoke(this, new Object[]{optionalCause});
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Calling \"initCause()\"");
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Calling \"initCause()\"");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Calling \"initCause()\"");
            }
        }

        return this;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }

    /**
     * Prints this trace; "Caused by: " and the trace of the locally held cause are appended only when
     * the runtime's Throwable does not already print the cause.
     */
    @Override
    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
        if(this.cause != null && !throwablePrintsCause) {
            ps.print("Caused by: ");
            this.cause.printStackTrace(ps);
        }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        if(this.cause != null && !throwablePrintsCause) {
            pw.print("Caused by: ");
            this.cause.printStackTrace(pw);
        }
    }
}
