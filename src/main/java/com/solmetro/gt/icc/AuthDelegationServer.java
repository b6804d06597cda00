package com.solmetro.gt.icc;

/**
 * Authorizes other containers as their delegate.
 */
public interface AuthDelegationServer {
    void setListener(ServerAuthListener listener) throws RegistrationException;
}
