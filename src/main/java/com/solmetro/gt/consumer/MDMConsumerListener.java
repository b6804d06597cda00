/*
 * Receives an asynchronous MDM status result, the matching certificate index or -1, and an error
 * flag.
 */
package com.solmetro.gt.consumer;

public interface MDMConsumerListener
{
    public void onResult(boolean status, int token, boolean enforceActivation);
}
