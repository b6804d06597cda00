/*
 * Abstracts the client-side link: connecting, exposing the library ServiceClient and accepting the
 * client listener.
 */
package com.solmetro.gd.icc.internal;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gt.icc.ServiceClient;

public interface ServiceClientConnection {
    ServiceClient getClient();
    void setListener(GDServiceClientListener listener);
    void connect();
}
