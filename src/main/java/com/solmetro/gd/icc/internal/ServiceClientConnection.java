package com.solmetro.gd.icc.internal;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gt.icc.ICCClient;

public interface ServiceClientConnection {
    ICCClient getClient();
    void setListener(GDServiceClientListener listener);
    void connect();
}
