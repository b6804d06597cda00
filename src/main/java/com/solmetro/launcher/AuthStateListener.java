/*
 * Turns authorization events from the event bus into a lifecycle action. Each event is cast to
 * Boolean, and a false value finishes the held launch pad activity.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.utils.EventBus;

class AuthStateListener implements EventBus.EventListener {
    final LaunchPadActivity activity;

    AuthStateListener(LaunchPadActivity activity) {
        this.activity = activity;
    }

    public void onAuthorizedStateChanged(Boolean authorized) {
        if (!authorized) {
            this.activity.finish();
        }
    }

    @Override
    public void onEvent(Object event) {
        onAuthorizedStateChanged((Boolean) event);
    }
}
