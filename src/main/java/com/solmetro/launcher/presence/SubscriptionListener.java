package com.solmetro.launcher.presence;

/**
 * Interface for a method that will be notified about subscription result.
 */
public interface SubscriptionListener {

    /**
     * Inform about subscription result.
     *
     * @param info presence information for the requested subscription ids
     */
    void onSubscriptionResult(PresenceInfo info);
}
