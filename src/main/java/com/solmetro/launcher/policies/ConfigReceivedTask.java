/*
 * Runs on the sync service's handler once a poll has found both a server URL and an auth token. It
 * stores them on the owning service and then requests STARTED, which builds the request factory
 * from these two fields, so they must be set first.
 */
package com.solmetro.launcher.policies;

import com.solmetro.launcher.utils.Logger;

class ConfigReceivedTask implements Runnable {
        final PolicySyncService.ConfigPollTask task;

        final String serverUrl;
        final String authToken;

        ConfigReceivedTask(PolicySyncService.ConfigPollTask parentTask, String url, String token) {
            task = parentTask;
            serverUrl = url;
            authToken = token;
        }

        @Override
        public void run() {
            Logger.info(PolicySyncService.class, "Configuration retrieved successfuly: \nServer: " + serverUrl);
            task.owner.serverUrl = serverUrl;
            task.owner.authToken = authToken;

            task.owner.setState(PolicySyncService.SyncState.STARTED);
        }

    }
