/*
 * Asks the sync service to pull all server policies, reposting itself on the manager's handler
 * every RETRY_INTERVAL_MS until the request is dispatched.
 */
package com.solmetro.launcher.policies;

class ReadyCheckTask implements Runnable {
        final PolicyManager manager;

        ReadyCheckTask(PolicyManager owner) {
            manager = owner;
        }

        @Override
        public void run() {
            if (!manager.syncService.pullPolicies()) {
                manager.handler.postDelayed(this, PolicyManager.RETRY_INTERVAL_MS);
            }
        }
    }
