package com.solmetro.gt.icc.delegation;

import android.content.ComponentName;
import android.content.Intent;

public abstract interface IccRequestQueue
{
    public abstract void queueIntent(Intent iccRequestIntent, ComponentName callingContainerComponentName);

    /**
     * check Request Queue Empty status
     *
     * @return - true if no intents are queued
     */

    public abstract boolean isIccRequestQueueEmpty();

    /**
     * check request queue locked status
     *
     * @return - true if the queue is locked
     */
    public abstract boolean isIccRequestQueueLocked();

    /**
     * Trigger processing of the queued requests
     */
    public abstract void processQueue();
}
