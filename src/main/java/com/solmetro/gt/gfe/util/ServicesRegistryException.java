/*
 * Checked exception for registry validation errors, wrapping any underlying failure as its cause.
 */
package com.solmetro.gt.gfe.util;

public class ServicesRegistryException extends Exception {
	
	public ServicesRegistryException() {
		super();
	}

	public ServicesRegistryException(String detailMessage) {
		super(detailMessage);
	}

	public ServicesRegistryException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
