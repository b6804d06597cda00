/*
 * Sends requests to other applications and can bring them to the front. The preference says which
 * application should be in front once the request is delivered.
 */
package com.solmetro.gt.icc;

import android.os.Bundle;

/**
 * Sends ICC requests to other applications.
 */
public interface ServiceClient {
    String sendTo(String application, String service, String version, String method, Bundle params, String[] attachments,
            ReplyPreference.ForegroundPreference preference) throws ServicesException;

    void bringToFront(String application) throws ServicesException;

    void setListener(InfoProvider listener) throws RegistrationException;
}
