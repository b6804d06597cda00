package com.solmetro.gt.api;

import com.solmetro.gt.policy.ActivationPolicy;

/**
 * The GD container as the wearable link sees it: the link keys, sequence numbers and activation of its paired
 * containers. The GD runtime implements it.
 */
public interface Container {
    String getLinkKey(String deviceId);

    String getLibraryVersion();

    boolean isLocked();

    void promptUserValidation(String validationCode);

    void handleActivationResult(boolean success, String message, int contactType, ActivationPolicy activationPolicy);

    void setActivationCode(String activationId, int code);

    int getSequenceNumber(String deviceId);

    void setSequenceNumber(String deviceId, int sequenceNumber);
}
