package com.solmetro.gt.protocol;

public final class StackTraceLogger {
	// Only reads the stack trace; nothing is written out.
	public static void logStackTrace(final Exception e) {
		// e must be non-null, or this throws NullPointerException.
		e.getStackTrace();
	}
}
