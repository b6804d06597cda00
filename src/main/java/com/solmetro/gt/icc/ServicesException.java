/*
 * Checked error of the ICC calls, carrying one ErrorCode and that code's negative integer. For
 * example, SERVICES_IN_USE gives -107 from getCode.
 */
package com.solmetro.gt.icc;

/**
 * Error raised by the ICC services.
 */
public class ServicesException extends Exception {

    public enum ErrorCode {
        SERVICES_GENERAL(-100),
        SERVICES_APP_NOT_FOUND(-102),
        SERVICES_INVALID_PARAMS(-103),
        SERVICES_NOT_ALLOWED(-105),
        SERVICES_IN_USE(-107),
        SERVICES_SENDING_APP_IN_BACKGROUND(-108),
        SERVICES_NULL_CONNECTION(-109),
        SERVICES_ENTERPRISE_USER_NOT_MATCH(-110);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Set once by the constructor; it is null only if a caller passes null.
     */
    private final ErrorCode errorCode;

    public ServicesException(ErrorCode errorCode) {
        // Leaves the message null, while getErrorCode still names the cause.
        this(errorCode, null);
    }

    public ServicesException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final ErrorCode getErrorCode() {
        return errorCode;
    }
}
