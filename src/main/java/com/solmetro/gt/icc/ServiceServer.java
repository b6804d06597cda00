/*
 * Answers requests received through ServiceListener.onReceiveMessage, passing back the requestId
 * given there.
 */
package com.solmetro.gt.icc;

import android.os.Bundle;

/**
 * Answers ICC requests of other applications.
 */
public interface ServiceServer {
    void replyTo(String application, Bundle params, ReplyPreference.ForegroundPreference preference, String[] attachments,
            String requestId) throws ServicesException;

    void bringToFront(String application) throws ServicesException;

    void setListener(ServiceListener listener) throws RegistrationException;
}
