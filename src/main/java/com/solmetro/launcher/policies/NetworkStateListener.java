/*
 * Turns network_availability_state events into sync service state changes, acting only when
 * availability differs from the last recorded value so repeated events are ignored.
 */
package com.solmetro.launcher.policies;

import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.EventBus;

class NetworkStateListener implements EventBus.EventListener<Boolean> {
        final PolicySyncService syncService;

        NetworkStateListener(PolicySyncService owner) {
            syncService = owner;
        }

        @Override
        public void onEvent(Boolean available) {
            // Coming online requests INITIAL, which starts a configuration poll only if the
            // service was OFFLINE; going offline forces OFFLINE from any state.
            if (available != syncService.networkAvailable) {
                syncService.networkAvailable = available;

                if (syncService.networkAvailable) {
                    Logger.info(PolicySyncService.class, "Network connection avaliable.");
                    syncService.setState(PolicySyncService.SyncState.INITIAL);

                } else {
                    Logger.info(PolicySyncService.class, "Network is offline");
                    syncService.setState(PolicySyncService.SyncState.OFFLINE);
                }
            }
        }

    }
