/*
 * Receives the push channel events that PushChannelManager forwards: messages, errors, token
 * changes and ping failures.
 */
package com.solmetro.launcher.presence;

public interface PresenceCallback {
    void onMessage(String data);

    void onError(int errorCode);

    void onTokenChange(String token);

    void onPingFail(int errorCode);
}
