/*
 * Gives a DataOutput that appends to one log file and rotates it when a size limit is reached. The
 * size is counted before every write. Each write method calls checksize with its exact byte count
 * before it delegates to the RandomAccessFile. If maxsize is positive and the write would go past
 * it, the current file is closed, renamed to the first free numbered name, and reopened at the
 * original path. writeUTF is not supported.
 */
package com.selvolix.utils;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MultiLogFileDataOutput implements DataOutput {

    /**
     * Replaced on every open(), so after a rotation it refers to a new handle on the same path.
     */
    private RandomAccessFile file;
    private final String filepath;
    private final String options;
    /**
     * Starts at the length of the file as opened, so content already on disk counts toward the
     * limit.
     */
    private long filesize;
    /**
     * A value of zero or less turns rotation off.
     */
    private long maxsize;

    public MultiLogFileDataOutput(String filepath, String options, long maxsize)
            throws IOException {
        this.filepath = filepath;
        this.options = options;
        this.maxsize = maxsize;
        open();
    }

    final void open() throws IOException {
        // The options string is passed through as the RandomAccessFile mode.
        file = new RandomAccessFile(filepath, options);
        filesize = file.length();
        // Seeking to the end makes every later write an append.
        file.seek(filesize);
    }

    public final void close() throws IOException {
        // Reset here so the count only reflects the file reopened by open().
        filesize = 0L;
        file.close();
    }


    final void backup() throws IOException {
        close();

        // Picks the lowest free suffix: if log.1 and log.2 exist, the file becomes log.3.
        int count = 1;
        File oldFile = new File(filepath);
        File newFile = new File(filepath + "." + count);

        while (newFile.exists()) {
            count++;
            newFile = null;
            newFile = new File(filepath + "." + count);
        }

        if (!oldFile.renameTo(newFile)) {
            // Reopens the original path before throwing, so the stream stays usable after a failed
            // rename.
            open();
            throw new IOException("Could not rename " + oldFile + " to " + newFile);
        }

        open();
    }

    final void checksize(int i) throws IOException {
        // Example: maxsize 100, filesize 98, writeInt asks for 4 bytes; 102 > 100, so the file
        // rotates. filesize becomes the reopened file's length, and then 4 is added.
        if (maxsize > 0 && filesize + (long)i > maxsize) {
            backup();
        }
        filesize += i;
    }

    public void write(int b) throws IOException {
        checksize(1);
        file.write(b);
    }

    public void write(byte[] b) throws IOException {
        checksize(b.length);
        file.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        checksize(len);
        file.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        checksize(1);
        file.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        checksize(1);
        file.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        checksize(2);
        file.writeShort(v);
    }

    public void writeChar(int v) throws IOException {
        checksize(2);
        file.writeChar(v);
    }

    public void writeInt(int v) throws IOException {
        checksize(4);
        file.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        checksize(8);
        file.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        checksize(4);
        file.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        checksize(8);
        file.writeDouble(v);
    }

    public void writeBytes(String s) throws IOException {
        // Counts one byte per char, because writeBytes keeps only the low byte of each char.
        checksize(s.length());
        file.writeBytes(s);
    }

    public void writeChars(String s) throws IOException {
        // Counts two bytes per char, matching writeChars.
        checksize(2 * s.length());
	file.writeChars(s);
    }

    public void writeUTF(String str) throws IOException {
        throw new UnsupportedOperationException();
    }

}
