/*
 * Declares one native static hook, initialize(), whose body lives in native code.
 */
package com.solmetro.gd.ndkproxy;

public final class PwdErrors {
	public native static void initialize();
}
