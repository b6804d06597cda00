package com.solmetro.gt.icc;

/**
 * Asks a delegate application to authorize this container.
 */
public interface AuthDelegationClient {
    void setListener(ErrorCallback listener) throws RegistrationException;

    void sendAuthRequest(String delegateApplication) throws ServicesException;
}
