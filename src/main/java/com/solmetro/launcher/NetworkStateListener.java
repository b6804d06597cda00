/*
 * Starts a new profile load for a ProfileFragment when the network becomes available, creating and
 * starting a loader thread only if the fragment has none pending.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.utils.EventBus;

class NetworkStateListener implements EventBus.EventListener {
    final ProfileFragment fragment;

    NetworkStateListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    public void onNetworkStateChanged(Boolean isAvailable) {
        if (isAvailable && fragment.loaderThread == null) {
            fragment.loaderThread = fragment.new ProfileLoaderThread("network-launcher");
            fragment.loaderThread.start();
        }
    }

    @Override
    public void onEvent(Object event) {
        onNetworkStateChanged((Boolean) event);
    }
}
