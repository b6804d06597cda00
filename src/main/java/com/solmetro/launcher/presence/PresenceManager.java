package com.solmetro.launcher.presence;

import android.content.Context;
import android.os.AsyncTask;

import com.solmetro.launcher.utils.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Facade and central point for control of all {@code Presence} objects.
 * Starts the {@link PresenceHandler} while there are subscriptions and stops it otherwise.
 */
public class PresenceManager {

    /**
     * Holds the single instance; initialize keeps only the first one stored.
     */
    private static final AtomicReference instance = new AtomicReference();

    PresenceHandler presenceHandler;
    final Context appContext;
    private final PresenceService presenceService;

    private PresenceManager(Context context) {
        this.appContext = context.getApplicationContext();
        presenceService = PresenceService.getInstance();
    }

    /**
     * @return instance of PresenceManager if initialized, null otherwise
     * @see #initialize(android.content.Context)
     */
    public static PresenceManager getInstance() {
        return (PresenceManager) instance.get();
    }

    /**
     * Creates the single PresenceManager instance if it does not exist yet.
     *
     * @param context Application context. The method doesn't store this parameter.
     *                It is used to retrieve application-level resources.
     */
    public static void initialize(Context context) {
        // A concurrent call that loses still constructs a PresenceManager, which is then
        // discarded.
        instance.compareAndSet(null, new PresenceManager(context));
    }

    /**
     * Starts the handler thread for the first subscriber and passes the enable flag to an existing
     * handler. When none remain, it stops the handler.
     */
    private synchronized void updatePresenceService() {
        boolean enable = !PresenceService.getInstance().hasNoSubscribers();
        if (enable) {
            if (presenceHandler == null) {
                new PresenceThread(this, enable).start();
            } else {
                // setEnabled runs on an AsyncTask thread, not on the caller's thread.
                new PresenceUpdateTask().execute(enable);
            }
        } else if (presenceHandler != null) {
            presenceHandler.stop();
            presenceHandler = null;
        }
    }

    /**
     * Sets given collection of user identifiers as subscribed for presence
     *
     * @param subscriptionIds List of subscription IDs
     * @param listener        SubscriptionListener
     * @return a PresenceInfo object with information about all given subscription IDs
     */
    public synchronized PresenceInfo addSubscription(Collection subscriptionIds, SubscriptionListener listener) {
        // Returns null for invalid input: null or empty ids, a null listener, or any null id.
        if (subscriptionIds == null || subscriptionIds.isEmpty() || listener == null) {
            return null;
        }
        Iterator it = subscriptionIds.iterator();
        while (it.hasNext()) {
            if (it.next() == null) {
                Logger.warn(this, "Presence Service", "addSubscription: subscribe() called with null email address");
                return null;
            }
        }

        PresenceInfo presenceInfo = presenceService.subscribe(subscriptionIds, listener);
        updatePresenceService();
        return presenceInfo;
    }

    /**
     * Remove subscription listener, so later it will not be informed about further changes.
     *
     * @param listener Object previously passed to {@link #addSubscription(java.util.Collection, SubscriptionListener)} as listener.
     */
    public synchronized void removeSubscriptionListener(SubscriptionListener listener) {
        if (listener != null) {
            presenceService.unsubscribe(listener);
            updatePresenceService();
        }
    }

    Context getContext() {
        return appContext;
    }

    private class PresenceUpdateTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // Reads presenceHandler when the task runs, so a handler that was stopped and cleared
            // in the meantime is skipped.
            if (presenceHandler != null) {
                presenceHandler.setEnabled(params[0]);
            }
            return null;
        }
    }
}
