package com.solmetro.gd.icc;

import com.solmetro.gt.icc.ServicesException;

/**
 * An error of the ICC service API: sent by a service as a reply, or describing why a call failed.
 */
public class GDServiceError {

    private final GDServiceErrorCode errorCode;
    private final int customErrorCode;
    private final String message;
    private final Object details;

    /** Why an ICC call failed. */
    public GDServiceError(ServicesException e) {
        this.errorCode = e.getErrorCode() == ServicesException.ErrorCode.SERVICES_INVALID_PARAMS
                ? GDServiceErrorCode.GDServicesErrorInvalidParams : GDServiceErrorCode.GDServicesErrorGeneral;
        this.customErrorCode = e.getErrorCode().getCode();
        this.message = e.getMessage();
        this.details = null;
    }

    public GDServiceError(GDServiceErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.customErrorCode = errorCode.ordinal();
        this.message = message;
        this.details = null;
    }

    /** A service's own error, with its code, message and details. */
    public GDServiceError(int customErrorCode, String message, Object details) {
        this.errorCode = GDServiceErrorCode.GDServicesErrorGeneral;
        this.customErrorCode = customErrorCode;
        this.message = message;
        this.details = details;
    }

    public GDServiceErrorCode getErrorCode() {
        return errorCode;
    }

    public int getCustomErrorCode() {
        return customErrorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getDetails() {
        return details;
    }
}
