/*
 * Sends an activation request to a delegate application. Replies arrive through the registered
 * ActivationClientListener.onReceiveActivationResponse.
 */
package com.solmetro.gt.icc;

/**
 * Asks a delegate application for activation credentials.
 */
public interface ActivationDelegationClient {
    void setListener(ActivationClientListener listener) throws RegistrationException;

    void sendActivationRequest(String delegateApplication, String appID, String appName, String appVersion, String appLocalAddress,
            String nonce) throws ServicesException;
}
