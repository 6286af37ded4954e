/*
 * Funnels every cooking entry point into the one abstract cook(String, Reader) that subclasses
 * implement. Stream overloads wrap the stream in an InputStreamReader, and string overloads wrap
 * the text in a StringReader. File overloads open the file and pass its absolute path as the file
 * name. Overloads without a file name pass null, and readString is a separate helper that drains a
 * Reader into a String.
 */
package com.selvolix.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

public abstract class AbstractCooker implements Cooker {
    @Override
    public abstract void cook(String optionalFileName, Reader reader) throws CompileException, IOException;

    @Override
    public final void cook(Reader reader) throws CompileException, IOException {
        this.cook(null, reader);
    }

    @Override
    public final void cook(InputStream inputStream) throws CompileException, IOException {
        this.cook(null, inputStream);
    }

    @Override
    public final void cook(String optionalFileName, InputStream inputStream) throws CompileException, IOException {
        this.cook(optionalFileName, inputStream, null);
    }

    @Override
    public final void cook(InputStream inputStream, String encoding) throws CompileException, IOException {
        // A null encoding selects the platform default charset. Any other value must name a
        // supported charset, or InputStreamReader throws UnsupportedEncodingException, which is an
        // IOException; this overload passes no file name.
        this.cook(encoding == null?new InputStreamReader(inputStream):new InputStreamReader(inputStream, encoding));
    }

    @Override
    public final void cook(String optionalFileName, InputStream inputStream, String encoding) throws CompileException, IOException {
        this.cook(optionalFileName, encoding == null?new InputStreamReader(inputStream):new InputStreamReader(inputStream, encoding));
    }

    @Override
    public void cook(String script) throws CompileException {
        this.cook((String)null, script);
    }

    @Override
    public void cook(String optionalFileName, String script) throws CompileException {
        // StringReader reads from memory, so an IOException is not expected here; if one occurs it
        // is printed and rethrown as an unchecked RuntimeException, which keeps IOException out of
        // this overload's signature.
        try {
            this.cook(optionalFileName, new StringReader(script));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException("SNO: StringReader throws IOException");
        }
    }

    @Override
    public final void cookFile(File file) throws CompileException, IOException {
        this.cookFile(file, null);
    }

    @Override
    public final void cookFile(File file, String encoding) throws CompileException, IOException {
        InputStream is = new FileInputStream(file);

        try {
            this.cook(file.getAbsolutePath(), encoding == null?new InputStreamReader(is):new InputStreamReader(is, encoding));
            // On success the stream is closed here so that a close failure propagates, and is is
            // then set to null so the finally block does not close it again. If cooking throws,
            // the finally block closes the stream and drops any close error, so the original
            // exception is the one reported.
            is.close();
            is = null;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }

    @Override
    public final void cookFile(String fileName) throws CompileException, IOException {
        this.cookFile(fileName, null);
    }

    @Override
    public final void cookFile(String fileName, String encoding) throws CompileException, IOException {
        this.cookFile(new File(fileName), encoding);
    }

    /**
     * Reads chunks of up to 4096 chars until read returns -1, appending only the count actually
     * read; a 10000-char source might come back as 4096, 4096 and 1808. The reader is not closed.
     */
    public static String readString(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] chars = new char[4096];

        while(true) {
            int count = reader.read(chars);
            if(count == -1) {
                return sb.toString();
            }

            sb.append(chars, 0, count);
        }
    }
}
