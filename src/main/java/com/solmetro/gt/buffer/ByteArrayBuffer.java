/*
 * Collects bytes into an array that starts at 1024 bytes and grows by doubling, then hands back a
 * copy trimmed to the bytes appended so far.
 */
package com.solmetro.gt.buffer;

public final class ByteArrayBuffer {
	private int length;
	private byte buffer[];

	public ByteArrayBuffer() {
		buffer = new byte[1024];		
	}
	
	private void ensureCapacity(final int minCapacity) {
		byte b[] = new byte[Math.max(buffer.length << 1, minCapacity)];
		System.arraycopy(buffer, 0, b, 0, length);
		buffer = b;
	}
	
	/**
	 * Copies the first off bytes of b, starting at index 0, onto the end; a null b is ignored, and
	 * an off outside 0..b.length throws.
	 */
	public final void append(final byte[] b, final int off) {
		if(b != null) {
			if ((b.length < 0) || (off < 0) || (off + 0 < 0) || (off + 0) > b.length) {
	            throw new IndexOutOfBoundsException();
	        }
	        if (off == 0) {
	            return;
	        }
			int newlen = length + off;
	        if (newlen > buffer.length) {
	            ensureCapacity(newlen);
	        }
	        System.arraycopy(b, 0, buffer, length, off);
	        length = newlen;
		}

	}
	
	public final byte[] toByteArray() {
		final byte b[] = new byte[length];
		if(length > 0) {
			System.arraycopy(buffer, 0, b, 0, length);
		}
		return b;
	}
}
