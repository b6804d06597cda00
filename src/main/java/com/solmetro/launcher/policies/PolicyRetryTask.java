/*
 * Pushes the package's internal policies and reposts itself every RETRY_INTERVAL_MS for as long as
 * the sync service refuses, for example before configuration or while another request is in
 * flight.
 */
package com.solmetro.launcher.policies;

class PolicyRetryTask implements Runnable {
        final PolicyManager manager;

        PolicyRetryTask(PolicyManager owner) {
            manager = owner;
        }

        @Override
        public void run() {
            if (!manager.syncService.pushPolicies(manager.packageName, manager.internalPolicies)) {
                manager.handler.postDelayed(this, PolicyManager.RETRY_INTERVAL_MS);
            }
        }
    }
