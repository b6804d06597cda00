/*
 * Gathers the ICC in one place. Its getters hand out the service client and server, both ends of
 * auth and activation delegation, and the inter-device container control. The two onReceived
 * methods take incoming request and response intents together with the component that sent them.
 * IccState values reach the listeners added with addStateListener through
 * StateListener.onStateUpdate, until removeStateListener drops them.
 */
package com.solmetro.gt.icc;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Entry to the ICC: the service client and server, the delegations, and the intents the receiving activity takes in.
 */
public interface IccController {
    AuthDelegationClient getAuthDelegationClient();

    AuthDelegationServer getAuthDelegationServer();

    ActivationDelegationClient getActivationDelegationClient();

    ActivationDelegationServer getActivationDelegationServer();

    ServiceClient getServiceClient();

    ServiceServer getServiceServer();

    ContainerControl getInterDeviceContainerControl();

    boolean isAuthDelegateAppAllowed(String authDelegationContainerName);

    void processPendingRequests();

    void setAuthDelegateApp(String containerName);

    void addStateListener(StateListener stateListener);

    void removeStateListener(StateListener stateListener);

    IccState getState();

    void onReceivedIntentResponse(Intent iccResponseIntent, ComponentName callingContainerComponentName);

    boolean onReceivedIntent(Intent iccRequestIntent, boolean lockRequestQueue, ComponentName callingContainerComponentName);
}
