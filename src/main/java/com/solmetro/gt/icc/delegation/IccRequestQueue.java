package com.solmetro.gt.icc.delegation;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Holding area for ICC request intents that are replayed later. IccControllerImpl keeps at most
 * one intent per calling container.
 */
public interface IccRequestQueue
{
    void queueIntent(Intent iccRequestIntent, ComponentName callingContainerComponentName);

    /**
     * check Request Queue Empty status
     *
     * @return - true if no intents are queued
     */

    boolean isIccRequestQueueEmpty();

    /**
     * check request queue locked status
     *
     * @return - true if the queue is locked
     */
    boolean isIccRequestQueueLocked();

    /**
     * Trigger processing of the queued requests
     */
    void processQueue();
}
