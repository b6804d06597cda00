package com.solmetro.gd.icc.internal;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gt.icc.ICCService;

public interface ServiceConnection {
    ICCService getService();
    void setListener(GDServiceListener listener);
    void connect();
}
