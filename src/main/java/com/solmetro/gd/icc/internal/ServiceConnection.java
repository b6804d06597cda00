/*
 * Abstracts the server-side link: connecting, exposing the library ServiceServer and accepting the
 * service listener.
 */
package com.solmetro.gd.icc.internal;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gt.icc.ServiceServer;

public interface ServiceConnection {
    ServiceServer getService();
    void setListener(GDServiceListener listener);
    void connect();
}
