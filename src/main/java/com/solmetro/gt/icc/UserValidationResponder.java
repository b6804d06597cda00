/*
 * Passes back the user's validation result for a given transition id.
 */
package com.solmetro.gt.icc;

import com.solmetro.gt.interdevice_icc.UserValidationCallback;

public interface UserValidationResponder {
    void userValidationCodeResponse(String transitionId, UserValidationCallback.ValidationResult result);
}
