/*
 * Runs PresenceHandler on its own looper. The thread prepares a looper, creates the handler and
 * stores it on the manager, applies the initial enabled flag, then loops until the handler quits
 * the looper on shutdown. An exception ends the thread with a warning.
 */
package com.solmetro.launcher.presence;

import android.os.Looper;

import com.solmetro.launcher.utils.Logger;

/**
 * Thread the {@code PresenceHandler} runs in.
 */
class PresenceThread extends Thread {

    final PresenceManager manager;
    final boolean enabled;

    PresenceThread(PresenceManager manager, boolean enabled) {
        super();
        this.manager = manager;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            manager.presenceHandler = new PresenceHandler(manager.appContext);
            manager.presenceHandler.setEnabled(enabled);
            Looper.loop();
        } catch (Exception e) {
            Logger.warn(this, "Presence Service", "updatePresenceStatus(): presenceUpdateThread has exit with exception: " + e.getMessage());
        }
    }
}
