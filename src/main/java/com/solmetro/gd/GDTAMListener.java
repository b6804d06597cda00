package com.solmetro.gd;

import android.app.Activity;

/**
 * Performs the trusted application manager's activation task for a ticket.
 */
public interface GDTAMListener {

    /**
     * Runs the activation task for the given ticket, within the given activity.
     */
    void doActivationTask(Activity activity, String ticket);
}
