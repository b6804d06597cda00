/*
 * When run, calls the settings-command handler on the hosting app's command callback.
 */
package com.solmetro.launcher;

class SettingsCommandRunnable implements Runnable {
    final HostingApp hostingApp;

    SettingsCommandRunnable(HostingApp hostingApp) {
        this.hostingApp = hostingApp;
    }

    @Override
    public void run() {
        this.hostingApp.onCommandCallback.onSettingsCommand();
    }
}
