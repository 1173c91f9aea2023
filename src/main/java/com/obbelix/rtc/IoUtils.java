package com.obbelix.rtc;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

public class IoUtils {
	/**
	 * Closes the stream if it is not null; any exception from close is ignored.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				// Only Exception is caught, so an Error thrown by close still propagates.
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The full printed stack trace of t, including causes.
	 */
	public static String stackTraceOf(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
