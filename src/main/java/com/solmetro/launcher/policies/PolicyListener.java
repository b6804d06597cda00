/*
 * Callbacks through which PolicySyncService reports its state transitions and the parsed results
 * of server responses to its owner.
 */
package com.solmetro.launcher.policies;

import java.util.Map;

public interface PolicyListener {
    void onStateChanged(PolicySyncService.SyncState newState, PolicySyncService.SyncState oldState);
    void onStoreResult(Boolean success);
    void onPoliciesReceived(Map policies);
    void onUpdateResult(Boolean result);
    void onPoliciesPushed(Map policies);
}
