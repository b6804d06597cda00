package com.solmetro.gd.icc;

/**
 * Its constructor is package-private, so outside code only receives these exceptions and never
 * creates them.
 */
public final class GDServiceException extends Exception {

    /** The error code reported by <code> errorCode </code>. */
	private final GDServiceErrorCode code;
	
        /**
         * Creates an instance of the <code>GDServiceException</code> class.
         * @param errorCode A <code> GDServiceErrorCode </code> enum value.
         * @param message The error message.
         */
        GDServiceException(GDServiceErrorCode errorCode, String message) {
		super(message);
		// Kept final so the code reported by errorCode() never changes after construction.
		this.code = errorCode;
	}
	
	/**
	 * Returns a <code> GDServiceErrorCode </code> enum value identifying the error.
	 */
	public final GDServiceErrorCode errorCode() {
		return code;
	}

}
