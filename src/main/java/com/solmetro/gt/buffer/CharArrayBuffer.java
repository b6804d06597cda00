/*
 * Collects text into a char array whose initial size the caller chooses, grows it on demand, and
 * turns the appended characters into a String.
 */
package com.solmetro.gt.buffer;

public final class CharArrayBuffer  {
	private int length;
	private char buffer[];

	public CharArrayBuffer(final int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException(
					"Buffer capacity may not be negative");
		}
		buffer = new char[capacity];		
	}
	
	private void ensureCapacity(final int minCapacity) {
		// Doubling a zero-capacity buffer gives 0, so the max with minCapacity is what makes it
		// grow; for example, capacity 0 plus a 5-char string gives a size of 5.
		final char[] newBuffer = new char[Math.max(buffer.length << 1, minCapacity)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}
	
	public final void append(String str) {
		if (str == null) {
			str = "null";
		}
		final int strlen = str.length();
		final int newlen = length + strlen;
		if (newlen > buffer.length) {
			ensureCapacity(newlen);
		}
		str.getChars(0, strlen, buffer, length);
		length = newlen;
	}
	
	public final void appendObject(Object o) {
		append(String.valueOf(o));
	}
	
	public final boolean isEmpty() {
		return length == 0;
	}
	
	@Override
	public final String toString() {
		return new String(buffer, 0, length);
	}
}
