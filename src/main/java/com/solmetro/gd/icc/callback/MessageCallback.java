/*
 * Declares one callback taking an integer code, two strings and a flag.
 */
package com.solmetro.gd.icc.callback;

public interface MessageCallback {

	public abstract void onEvent(int code, String text, String detail, boolean flag);

}
