package com.solmetro.gd.ndkproxy.enterprise;

/**
 * initialize has no Java body; its implementation is bound from native code at run time.
 */
public final class EntProvErrors {

	/**
	 * Natively initializes the enterprise provisioning errors.
	 */
	public static native void initialize();
}
