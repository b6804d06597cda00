/*
 * Event bus listener that turns a Boolean network-state payload into a NETWORK_AVAILABLE or
 * NETWORK_UNAVAILABLE message for the PresenceHandler, so the change is applied on the handler's
 * own thread.
 */
package com.solmetro.launcher.presence;

import com.solmetro.launcher.utils.EventBus;

class NetworkStateListener implements EventBus.EventListener {

    final PresenceHandler presenceHandler;
    NetworkStateListener(PresenceHandler presenceHandler) {
        this.presenceHandler = presenceHandler;
    }

    public void onNetworkStateChanged(Boolean isNetworkActive) {
        presenceHandler.sendEmptyMessage(isNetworkActive ?
                PresenceHandler.ActionCodes.NETWORK_AVAILABLE :
                PresenceHandler.ActionCodes.NETWORK_UNAVAILABLE);
    }

    public void onEvent(Object data) {
        onNetworkStateChanged((Boolean) data);
    }
}
