/*
 * Posts named EventBus events, one announcing a configuration update and one announcing a policy
 * update.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.utils.EventBus;

public class GDStateNotifier {

    public static void onUpdateConfig() {
        EventBus.post(new EventBus.Event("gd_config_update"));
    }

    public static void onUpdatePolicy() {
        EventBus.post(new EventBus.Event("gd_policy_update"));
    }
}
