package com.solmetro.gd;

import java.util.Map;

/**
 * Receives the GD runtime's state changes: authorization, lock, wipe and enterprise updates.
 * Set with <code>GDAndroid.setGDStateListener</code>; called on the main thread.
 */
public interface GDStateListener {

    void onAuthorized();

    void onLocked();

    void onWiped();

    void onUpdateConfig(Map<String, Object> config);

    void onUpdatePolicy(Map<String, Object> policy);

    void onUpdateServices();

    void onUpdateEntitlements();

    void onUpdateDataPlan();
}
