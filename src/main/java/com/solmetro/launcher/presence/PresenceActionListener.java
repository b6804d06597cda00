package com.solmetro.launcher.presence;

/**
 * Methods for receiving notifications from {@code SubscriptionManager} regarding success or failure of subscriptions to the Presence Service.
 */
public interface PresenceActionListener {
    /**
     * This method is notified about successful subscription (or subscription update).
     *
     * @param pushToken tells whether subscription call contained push token or not
     */
    void onSubscribed(boolean pushToken, int expiry);

    /**
     * This method is called when the server reports that the subscription was not found.
     */
    void onSubscriptionNotFound();

    /**
     * Called when the server rejects the push token that was sent with the request.
     */
    void onBadGnpToken();

    /**
     * Called when the server rejects the auth token that was sent with the request.
     */
    void onBadAuthToken();

    /**
     * Called for any other error code, a failed or unparsable response, or when no server is
     * available.
     */
    void onRetryNeeded();
}
