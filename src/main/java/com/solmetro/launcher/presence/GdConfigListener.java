/*
 * Event bus listener that, for any event delivered to it, asks the PresenceHandler to reload its
 * server settings. The event payload itself is ignored.
 */
package com.solmetro.launcher.presence;

import com.solmetro.launcher.utils.EventBus;

class GdConfigListener implements EventBus.EventListener {

    final PresenceHandler presenceHandler;

    GdConfigListener(PresenceHandler presenceHandler) {
        this.presenceHandler = presenceHandler;
    }

    public void onGdConfigUpdate(EventBus.Event ignored) {
        presenceHandler.refreshServerSettings();
    }

    public void onEvent(Object data) {
        onGdConfigUpdate((EventBus.Event) data);
    }
}
