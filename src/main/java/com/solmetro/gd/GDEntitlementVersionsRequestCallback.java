package com.solmetro.gd;

import java.util.List;

/**
 * Receives the answer of <code>GDAndroid.getEntitlementVersions</code>.
 */
public interface GDEntitlementVersionsRequestCallback {

    /**
     * @param status              the request's status
     * @param lastResult          0 when the request succeeded
     * @param entitlementVersions the versions the user is entitled to; empty when not entitled
     */
    void onReceivedEntitlementVersions(int status, int lastResult, List entitlementVersions);
}
