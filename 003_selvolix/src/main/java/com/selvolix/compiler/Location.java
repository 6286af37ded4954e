/*
 * Immutable, Serializable source position: an optional file name plus line and column. Line and
 * column are stored as short, so they cannot exceed 32767. toString produces the text
 * LocatedException puts in front of its messages.
 */
package com.selvolix.compiler;

import java.io.Serializable;

public class Location implements Serializable {

    /**
     * Shared location with line and column both -1, whose file-name text marks it as internally
     * generated.
     */
    public static final Location INTERNAL = new Location("<internally generated location>", (short)-1, (short)-1);
    private final String fileName;
    private final short lineNumber;
    private final short columnNumber;

    public Location(String optionalFileName, short lineNumber, short columnNumber) {
        this.fileName = optionalFileName;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getFileName() {
        return this.fileName;
    }

    public short getLineNumber() {
        return this.lineNumber;
    }

    public short getColumnNumber() {
        return this.columnNumber;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if(this.fileName != null) {
            sb.append("File ").append(this.fileName).append(", ");
        }

        sb.append("Line ").append(this.lineNumber).append(", ");
        sb.append("Column ").append(this.columnNumber);
        return sb.toString();
    }
}
