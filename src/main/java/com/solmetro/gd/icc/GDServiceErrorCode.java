package com.solmetro.gd.icc;

/**
 * The error codes of the ICC service API.
 */
public enum GDServiceErrorCode {
    /** An error without a more specific code. */
    GDServicesErrorGeneral,
    /** A parameter of the call was not acceptable. */
    GDServicesErrorInvalidParams
}
