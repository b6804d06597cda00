/*
 * Callback run when section policies or the app-store entitlement change.
 */
package com.solmetro.launcher.policies;

public interface PolicyChangeListener {
    void onPoliciesChanged();
}
