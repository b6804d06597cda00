package com.solmetro.gt.icc;

/**
 * Answers activation requests as their delegate.
 */
public interface ActivationDelegationServer {
    void setListener(ActivationServerListener listener) throws RegistrationException;

    void sendActResponse(String application, int code, String provID, String pin) throws ServicesException;
}
