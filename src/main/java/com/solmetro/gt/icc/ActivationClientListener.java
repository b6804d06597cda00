/*
 * Gets a delegate's activation reply: code, provisioning id, PIN, application and outcome.
 */
package com.solmetro.gt.icc;

public interface ActivationClientListener {
    void onReceiveActivationResponse(int code, String provID, String pin, String application, boolean success);
}
