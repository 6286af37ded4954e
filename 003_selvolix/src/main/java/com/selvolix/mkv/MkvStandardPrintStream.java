/*
 * Wraps an output stream so that each line written through it starts with a timestamp and, for
 * most calls, the writing thread's name in braces. The volatile putHeader flag is the shared
 * state: it is true when the next output begins a new line. Each write, print or append call emits
 * the header first and clears the flag, and each println variant sets it back to true once the
 * line is done. All public output methods are synchronized on the stream, so a header and the text
 * after it are not interleaved with another thread's output.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepClassMemberNames;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A print stream used by the API to print messages to the console, prefixing each
 * line with a timestamp. The passed OutputStream may of course be the System.err or
 * System.out standard streams. 
 */
@Keep
@KeepClassMemberNames
final class MkvStandardPrintStream extends PrintStream { 
	/**
	 * Formats the header time as weekday, month, day, time with milliseconds, time zone and year;
	 * it is used only from synchronized methods.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("E MM dd HH:mm:ss:SSS zzz yyyy");  //$NON-NLS-1$
	private volatile boolean putHeader = true;
	
	public MkvStandardPrintStream(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}
	private void putHeader() {
		putHeader(true);
	}
	/**
	 * Prints the header at most once per line. The flag is cleared before super.print so that any
	 * overridden output method reached from it finds the flag false and does not print a second
	 * header.
	 */
	private void putHeader(boolean addThreadName) {
		if(!putHeader) return;
		putHeader = false;
		String header = df.format(new Date()) + " ";
		if(addThreadName)header+= "{"+Thread.currentThread().getName()+"} ";
		super.print(header);
	}
	
	@Override
	public synchronized void println(Object x) {
		// Writes a header without the thread name; the delegated println(String) then finds the
		// flag already cleared and adds no header of its own.
		putHeader(false);
		println(String.valueOf(x));
		putHeader = true;
	}
	
	synchronized void printlnWithoutThdName (String x) {
		putHeader(false);
		super.println (x);
		putHeader = true;
	}

	@Override
	public synchronized void println(String x) {
		putHeader();
		super.println(x);
		// Resetting the flag after the line makes the next output start with a fresh header, while
		// print calls leave it false so that several prints on one line share one header.
		putHeader = true;
	}
	
	@Override
	public synchronized PrintStream append(char c) {
		putHeader();
		return super.append(c);
	}
	
	@Override
	public synchronized void write(int b) {
		putHeader();
		super.write(b);
	}
	
	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		putHeader();
		super.write(buf, off, len);
	}
	
	@Override
	public synchronized void print(boolean b) {
		putHeader();
		super.print(b);
	}
	
	@Override
	public synchronized void print(char c) {
		putHeader();
		super.print(c);
	}
	
	@Override
	public synchronized void print(int i) {
		putHeader();
		super.print(i);
	}
	
	@Override
	public synchronized void print(long l) {
		putHeader();
		super.print(l);
	}
	
	@Override
	public synchronized void print(float f) {
		putHeader();
		super.print(f);
	}
	
	@Override
	public synchronized void print(double d) {
		putHeader();
		super.print(d);
	}
	
	@Override
	public synchronized void print(char[] s) {
		putHeader();
		super.print(s);
	}
	
	@Override
	public synchronized void print(String s) {
		putHeader();
		super.print(s);
	}
	
	@Override
	public synchronized void print(Object obj) {
		putHeader();
		super.print(obj);
	}
	
	@Override
	public synchronized PrintStream printf(String format, Object... args) {
		putHeader();
		return super.printf(format, args);
	}
	
	@Override
	public synchronized PrintStream printf(Locale l, String format, Object... args) {
		putHeader();
		return super.printf(l, format, args);
	}
	
	@Override
	public synchronized PrintStream format(String format, Object... args) {
		putHeader();
		return super.format(format, args);
	}
	
	@Override
	public synchronized PrintStream format(Locale l, String format, Object... args) {
		putHeader();
		return super.format(l, format, args);
	}
	
	@Override
	public synchronized PrintStream append(CharSequence csq) {
		putHeader();
		return super.append(csq);
	}
	
	@Override
	public synchronized PrintStream append(CharSequence csq, int start, int end) {
		putHeader();
		return super.append(csq, start, end);
	}
	
	@Override
	public synchronized void println() {
		putHeader();
		super.println();
		putHeader = true;
	}
	
	@Override
	public synchronized void println(boolean x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
	
	@Override
	public synchronized void println(char x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
	
	@Override
	public synchronized void println(int x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
	
	@Override
	public synchronized void println(long x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
	
	@Override
	public synchronized void println(float x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
	
	@Override
	public synchronized void println(double x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
	
	@Override
	public synchronized void println(char[] x) {
		putHeader();
		super.println(x);
		putHeader = true;
	}
}
