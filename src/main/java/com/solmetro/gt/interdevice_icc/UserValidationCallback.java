/*
 * Reports whether the user accepted the shown validation code, and how it failed.
 */
package com.solmetro.gt.interdevice_icc;

public interface UserValidationCallback {

    public enum ValidationResult
    {
        Success,
        Failure_UserCancelled,
        Failure_CodeMisMatch
    }

    void onValidationResult(String validationCode,  ValidationResult result);
}
