/*
 * Gets an application's activation request; the answer goes back through
 * ActivationDelegationServer.sendActResponse.
 */
package com.solmetro.gt.icc;

public interface ActivationServerListener {
    void onReceiveActivationRequest(String application, String appID, String appName, String appVersion, String appLocalAddress, String nonce);
}
