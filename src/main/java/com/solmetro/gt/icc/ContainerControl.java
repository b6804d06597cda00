/*
 * Used by the main container to manage sub-containers on wearables. It takes the main container's
 * authorization and listens for auth-delegate events. It prompts for sub-container authorization
 * and pushes policy URLs. User validation codes are answered through the inherited
 * userValidationCodeResponse.
 */
package com.solmetro.gt.icc;

import com.solmetro.gt.api.MainContainer;

/**
 * The container's control of its wearable sub-containers.
 */
public interface ContainerControl extends UserValidationResponder {
    void setContainerAuthorization(MainContainer containerAuthorization) throws RegistrationException;

    void setAuthDelegateListener(AuthDelegateListener listener) throws RegistrationException;

    void promptUserStartSubContainerAuth(String appName, String promptMessage);

    void sendUpdatePolicy(String appName, String policyURL);

    void onContainerAuthorized();
}
