/*
 * Decides when the presence subscription is created, refreshed or polled, and runs those steps one
 * at a time on its looper thread. It keeps a single pending action, nextAction, due at
 * nextActionTime. scheduleAction replaces it only with a higher-priority action, or with an
 * earlier one of equal priority, and each change posts a NEXT_ACTION_EXPIRED message. When that
 * message arrives while the service is enabled, the network is up and servers are configured,
 * processNextActions hands the action to SubscriptionManager. Its PresenceActionListener callbacks
 * then clear the action and schedule the follow-up. Event bus listeners and push-channel callbacks
 * feed in network state, configuration changes and poll requests.
 */
package com.solmetro.launcher.presence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.solmetro.launcher.comms.ConnectivityMonitor;
import com.solmetro.launcher.comms.PresenceClient;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.NetworkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Schedules and runs the actions of the presence service.
 * Runs on the looper of the presence thread.
 */
public class PresenceHandler extends Handler implements PresenceCallback, PresenceActionListener {

    /**
     * Due time of nextAction in SystemClock.elapsedRealtime() milliseconds; only meaningful while
     * nextAction is non-null.
     */
    private long nextActionTime;
    /**
     * The one pending action, or null when nothing is scheduled. It stays set while its request is
     * in flight and is cleared by actionDone in the listener callbacks.
     */
    private ActionType nextAction = null;
    /**
     * Created lazily on the first processed action, so isReady and updateRunState treat null as
     * idle and overdue.
     */
    private SubscriptionManager subscriptionManager;
    private PresenceClient serverSelector;

    private final AtomicBoolean serviceEnabled = new AtomicBoolean(true);
    private final AtomicBoolean networkAvailable = new AtomicBoolean(false);
    private final AtomicBoolean gdConfigured = new AtomicBoolean(false);
    private final AtomicBoolean shouldRun = new AtomicBoolean(false);  //cache of combined state of above 3

    /**
     * Consecutive bad-auth responses. Reset by a success, by the new-subscription callbacks and
     * after the third failure.
     */
    private int invalidTokenCount = 0;

    // listener for network events
    private final EventBus.EventListener networkListener = new NetworkStateListener(this);
    /**
     * Registered for both the config-update and the policy-update event, and each of them reloads
     * the server settings.
     */
    private final EventBus.EventListener gdConfigListener = new GdConfigListener(this);

    /**
     * The no-argument Handler constructor binds to the calling thread's looper, so this must run
     * on a thread that has called Looper.prepare, as PresenceThread does. Because serviceEnabled
     * starts true, the handler can already start running here once servers are found, before
     * setEnabled is called.
     */
    public PresenceHandler(Context context) {
        super();
        ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
        connectivityMonitor.register(context);
        // Seeded before refreshServerSettings, so the updateRunState triggered by finding servers
        // already sees the real network state.
        setNetworkAvailable(connectivityMonitor.isConnected());
        refreshServerSettings();
        EventBus.register(networkListener, Boolean.class, "network_availability_state");
        EventBus.register(gdConfigListener, EventBus.Event.class, "gd_config_update");
        EventBus.register(gdConfigListener, EventBus.Event.class, "gd_policy_update");
    }

    /**
     * Re-arms the current action, or a POLL if there is none, after delay. Clearing nextAction
     * first makes scheduleAction accept it unconditionally, so the same action can be pushed
     * later. For example, a CREATE due now becomes a CREATE due in 1000 ms.
     */
    private void scheduleNextAction(long delay) {
        ActionType type = nextAction;
        nextAction = null;
        if (type == null) {
            type = ActionType.POLL;
        }
        scheduleAction(type, delay);
    }

    /**
     * Priorities are CREATE 4, POLL 3, REFRESH 2 and RETRY 1. A higher priority replaces the
     * pending action, an equal one only if it falls due sooner, and a lower one is ignored. For
     * example, with REFRESH pending at +150 s a POLL at 0 replaces it, but with CREATE pending the
     * POLL is dropped.
     */
    private void scheduleAction(ActionType newAction, long delay) {
        boolean update = false;
        if (nextAction == null || newAction.priority > nextAction.priority) {
            update = true;
        } else {
            if (newAction.priority == nextAction.priority) {
                if (SystemClock.elapsedRealtime() + delay < nextActionTime) {
                    update = true;
                }
            }
        }
        if (update) {
            nextActionTime = SystemClock.elapsedRealtime() + delay;
            logNextAction(newAction, nextAction, delay);
            nextAction = newAction;
            // Earlier timer messages are not removed here; processNextActions ignores any that
            // arrive before nextActionTime. A negative remaining delay is clamped to 0 and fires
            // at once.
            sendEmptyMessageDelayed(ActionCodes.NEXT_ACTION_EXPIRED, Math.max(0, nextActionTime - SystemClock.elapsedRealtime()));
        } else {
            logIgnoredAction(newAction, nextAction, delay, nextActionTime);
        }
    }

    private void logNextAction(ActionType newAction, ActionType nextAction, long delay) {
        Logger.verbose(this, "Presence Service", "setNextAction: " + nextAction + " => " + newAction + " at +" + delay / 1000 + "s");
    }

    private void logIgnoredAction(ActionType newAction, ActionType nextAction, long delay, long newNextActionTime) {
        Logger.verbose(this, "Presence Service", "setNextAction: " + newAction + " at +" + delay / 1000 + "s ignored, lower priority than current action " + nextAction + " at +" + (newNextActionTime - SystemClock.elapsedRealtime()) / 1000);
    }

    private void setNetworkAvailable(boolean available) {
        // compareAndSet from the opposite value succeeds only on a real change, so repeated
        // identical notifications do not re-run updateRunState.
        if (networkAvailable.compareAndSet(!available, available)) {
            updateRunState();
        }
    }

    private void setGdConfigured(boolean available) {
        // On a change in either direction a CREATE at 0 is queued, but it only runs while
        // shouldRun is true.
        if (gdConfigured.compareAndSet(!available, available)) {
            scheduleAction(ActionType.CREATE, 0);
            updateRunState();
        }
    }

    /**
     * Drops the finished or abandoned action and its queued timer messages, so a follow-up
     * scheduled next is not weighed against it by priority.
     */
    private void actionDone() {
        Logger.info(this, "Presence Service", "actionDone: nextAction was " + nextAction);
        nextAction = null;
        removeMessages(ActionCodes.NEXT_ACTION_EXPIRED);
    }

    /**
     * Nothing is armed while a request is in flight (isReady is false), because the result comes
     * through a callback that schedules again. An overdue action waits 200 ms instead of firing
     * immediately.
     */
    private void setTimerForNextAction() {
        logSetTimer();
        if (shouldRun() && isReady() && nextAction != null) {
            long delay = nextActionTime - SystemClock.elapsedRealtime();
            sendEmptyMessageDelayed(ActionCodes.NEXT_ACTION_EXPIRED, delay < 0 ? 200 : delay);
        }
    }

    /**
     * Runs from handleMessage on the looper thread, so Looper.myLooper() is this handler's looper,
     * and quitting it ends Looper.loop() in PresenceThread.run. The listeners are unregistered
     * first so the event bus stops posting to this handler.
     */
    private void quitLooper() {
        EventBus.unregister(networkListener);
        EventBus.unregister(gdConfigListener);
        Looper.myLooper().quit();
    }

    private void processNextActions() {
        logProcessNextActions();
        // Stale timer messages fail the time check and do nothing.
        if (shouldRun() && isReady() && nextAction != null && SystemClock.elapsedRealtime() >= nextActionTime) {
            if (subscriptionManager == null) {
                subscriptionManager = new SubscriptionManager(serverSelector, this);
            }
            // RETRY resets the server selector before the request is built.
            if (nextAction == ActionType.RETRY) {
                serverSelector.reset();
            }
            String gdAuthToken = getGdAuthToken();
            if (gdAuthToken != null) {
                // RETRY has both flow flags, but the create branch is tested first. So CREATE,
                // REFRESH and RETRY all request a new subscription, and only POLL sends an update.
                if (nextAction.isCreateFlow()) {
                    subscriptionManager.requestSubscription(gdAuthToken);
                } else if (nextAction.isPollFlow()) {
                    subscriptionManager.updateSubscription(gdAuthToken);
                }
                //nextAction will be cleared in PresenceActionListener notification
            } else {   //retry in a while
                Logger.info(this, "Presence Service", "processNextActions: no GD Auth Token");
                // nextAction is still set, so the same action is re-armed 1 s later.
                scheduleNextAction(1000);
            }
        }
    }

    /**
     * True before the first SubscriptionManager exists, so the first action is not held back.
     */
    private boolean isReady() {
        return subscriptionManager == null || !subscriptionManager.isQueueBusy();
    }

    private void updateRunState() {
        boolean shouldRun = serviceEnabled.get() && networkAvailable.get() && gdConfigured.get();
        // Acts only on a transition to running. A subscription that never succeeded, or whose
        // retryAfterTime has passed, gets a CREATE; otherwise a POLL is scheduled. For example,
        // after a 180 s expiry, a network return 200 s later leads to CREATE. Going to not-running
        // keeps the pending action, but processNextActions skips it.
        if (this.shouldRun.compareAndSet(!shouldRun, shouldRun) && shouldRun) {
            boolean wasIdleForALongTime = subscriptionManager == null || subscriptionManager.isRetryDue();
            scheduleAction(wasIdleForALongTime ? ActionType.CREATE : ActionType.POLL, 0);
            setTimerForNextAction();
        }
    }

    private boolean shouldRun() {
        return shouldRun.get();
    }

    /**
     * POLL has priority 3, so a push message or ping failure overrides a pending REFRESH or RETRY
     * but not a CREATE.
     */
    private void requestPoll() {
        scheduleAction(ActionType.POLL, 0);
    }

    private String getGdAuthToken() {
        return NetworkUtils.getAuthToken(serverSelector.getCurrentServerUrl());
    }

    final void refreshServerSettings()  //this may be called multiple times when GD config is updated, but at least we get the latest server address
    {
        if (serverSelector == null) {
            serverSelector = new PresenceClient("com.solmetro.gdservice.enterprise.presence");
        }
        // A true result from refreshServers queues a CREATE; gdConfigured then follows whether any
        // server is known.
        if (serverSelector.refreshServers()) {
            scheduleAction(ActionType.CREATE, 0);
        }
        setGdConfigured(serverSelector.hasServers());
    }

    private void logProcessNextActions() {
        Logger.verbose(this, "Presence Service", "processNextActions:  shouldRun=" + shouldRun() + " nextAction=" + nextAction + " tdiff=" + (SystemClock.elapsedRealtime() - nextActionTime) / 1000);
    }

    private void logSetTimer() {
        Logger.verbose(this, "Presence Service", "setTimerForNextAction: shouldRun=" + shouldRun() + " isReady=" + isReady() + " nextAction=" + nextAction);
    }

    public synchronized void stop() {
        // Posts the shutdown so that unregistering and quitting happen on the handler's own
        // thread.
        sendEmptyMessage(ActionCodes.SHUTDOWN);
    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onTokenChange(String token) {

    }

    /**
     * Called on the presence thread at start and from an AsyncTask thread afterwards. The push
     * channel is switched with this handler as its callback, then the run state is recomputed.
     * Enabling with a dirty service queues a CREATE 200 ms ahead; disabling drops the pending
     * action and its timers.
     */
    public synchronized void setEnabled(boolean enabled) {
        PushChannelManager.getInstance().setActive(enabled, this);
        serviceEnabled.set(enabled);
        updateRunState();

        if (enabled) {
            if (PresenceService.getInstance().isDirty()) {
                scheduleAction(ActionType.CREATE, 200);
            }
        } else {
            actionDone();
        }
    }

    @Override
    public void onSubscribed(boolean pushToken, int expiry) {
        actionDone();
        invalidTokenCount = 0;
        if (pushToken) {
            // With a push token, the refresh is due 30 s before the server expiry: an expiry of
            // 180 gives 150000 ms. An expiry under 30 s gives a negative delay, which
            // scheduleAction clamps so the refresh fires at once.
            scheduleAction(ActionType.REFRESH, expiry * 1000 - 30000);
        } else {
            //polling delay
            scheduleAction(ActionType.POLL, 10000);
        }
    }

    /*
    This method is called on unexpected problems. It retries with the current server, or later if there is none.
     */
    @Override
    public void onRetryNeeded() {
        actionDone();
        String serverUrl = serverSelector.getCurrentServerUrl();
        // A null URL means the selector has no server to try; when the RETRY runs,
        // processNextActions resets the selector.
        if (serverUrl == null) {
            //no more servers to try, retry later
            scheduleAction(ActionType.RETRY, 60000);
        } else {
            //retry to create subscription
            scheduleAction(ActionType.CREATE, 0);
        }
    }

    @Override
    public void onPingFail(int errorCode) {
        //start polling now
        requestPoll();
    }

    @Override
    public void onMessage(String data) {
        //push message received, check for updates now
        requestPoll();
    }

    @Override
    public void onSubscriptionNotFound() {
        actionDone();
        invalidTokenCount = 0;
        scheduleAction(ActionType.CREATE, 0);
    }

    @Override
    public void onBadGnpToken() {
        actionDone();
        invalidTokenCount = 0;
        scheduleAction(ActionType.CREATE, 0);
    }


    @Override
    public void onBadAuthToken() {
        // Asks NetworkUtils to clear the token for the current server before the request is
        // retried.
        NetworkUtils.clearAuthToken(serverSelector.getCurrentServerUrl());

        invalidTokenCount++;
        Logger.info(this, "Presence Service", "requestFailedGDAuthTokenInvalid: invalidGdAuthTokens = " + invalidTokenCount);
        // The first two consecutive failures retry the same action after 1 s without clearing it.
        // The third abandons the action, waits 60 s with RETRY and resets the count.
        if (invalidTokenCount < 3) {
            scheduleNextAction(1000);
        } else {
            actionDone();
            //not able to authenticate, retry later.
            scheduleAction(ActionType.RETRY, 60000);
            invalidTokenCount = 0;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ActionCodes.NETWORK_AVAILABLE:
                setNetworkAvailable(true);
                break;
            case ActionCodes.NETWORK_UNAVAILABLE:
                setNetworkAvailable(false);
                break;
            case ActionCodes.SHUTDOWN:
                quitLooper();
                break;
            case ActionCodes.NEXT_ACTION_EXPIRED:
                // The timer is re-armed afterwards in case the action could not be sent yet.
                processNextActions();
                setTimerForNextAction();
                break;
        }
    }

    /**
     * Priority decides which action wins in scheduleAction; the two flags choose between a new
     * subscription and an update in processNextActions.
     */
    private enum ActionType {
        CREATE(true, false, 4),
        POLL(false, true, 3),
        REFRESH(true, false, 2),
        RETRY(true, true, 1);

        private final boolean createFlow;
        private final boolean pollFlow;
        private final int priority;

        ActionType(boolean createFlow, boolean pollFlow, int priority) {
            this.createFlow = createFlow;
            this.pollFlow = pollFlow;
            this.priority = priority;
        }

        boolean isCreateFlow() {
            return createFlow;
        }

        boolean isPollFlow() {
            return pollFlow;
        }

    }

    /**
     * Message what values handled in handleMessage; they only need to be distinct from each other.
     */
    static class ActionCodes {
        static final int NETWORK_AVAILABLE = 7894;
        static final int NETWORK_UNAVAILABLE = 7895;
        static final int NEXT_ACTION_EXPIRED = 7891;
        static final int SHUTDOWN = 7899;
    }


}
