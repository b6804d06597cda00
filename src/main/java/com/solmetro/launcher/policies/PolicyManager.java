/*
 * Decides whether launcher sections are enabled by combining two policy maps: internal ones
 * supplied by HostingApp and external ones pulled from the server, both cached through
 * LauncherConfig. It owns a PolicySyncService and receives its callbacks. When the service reaches
 * READY it posts a pull, and whenever internal policies change it posts a push. Each is retried
 * every RETRY_INTERVAL_MS on the handler until the service accepts it. Going offline cancels both.
 */
package com.solmetro.launcher.policies;

import android.os.Handler;
import android.text.TextUtils;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherButton;
import com.solmetro.launcher.config.LauncherConfig;
import com.solmetro.launcher.controller.SectionDescriptor;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PolicyManager implements PolicyListener {
    private static PolicyManager instance;

    /**
     * Bound to the looper of the thread that first calls getInstance; all pulls and pushes are
     * posted here.
     */
    final Handler handler = new Handler();
    private EventBus.EventListener updateListener = new PolicyRefreshListener(this);
    private Runnable readyChecker = new ReadyCheckTask(this);
    private Runnable retryTask = new PolicyRetryTask(this);

    /**
     * Mirrors the sync service: true in every state except OFFLINE. While false, external policies
     * are ignored.
     */
    private boolean online = false;
    /**
     * Set when internal policies change and cleared only after the server confirms an update, so
     * unconfirmed changes are pushed again after reconnecting.
     */
    private boolean policiesDirty = false;

    private HashMap externalPolicies;
    HashMap internalPolicies;
    /**
     * Weak, so the manager does not keep the listener alive; a collected listener is just not
     * notified.
     */
    private WeakReference listener;

    PolicySyncService syncService;
    String packageName;

    /**
     * 5000 ms between retries of a pull or push the sync service refused.
     */
    final static long RETRY_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);

    private PolicyManager() {
        try {
            // Falls back to LauncherButton's package name when HostingApp has no context yet.
            packageName = HostingApp.getInstance().getContext().getPackageName();
        } catch (HostingApp.UninitializedException e) {
            Logger.warn(PolicyManager.class, e.getMessage());
            packageName = LauncherButton.getPackageName();
        }

        // Policy keys, the own-package filter and the push body all depend on the package name, so
        // an empty one aborts construction.
        if (TextUtils.isEmpty(packageName)) {
            throw new RuntimeException("Package name is not set. Launcher is not initialized properly.");
        }

        // Creating the service moves it from OFFLINE to INITIAL and calls back onStateChanged, so
        // online is already true before policies are applied below.
        syncService = new PolicySyncService(this);

        // do not mess with settings, if HostingApp has no policies
        if (HostingApp.getInstance().getSectionPolicies() != null) {
            if (internalPolicies == null) {
                internalPolicies = new HashMap();
            }

            // Because online is true here, this schedules a push; it keeps failing and retrying
            // until the service has a request factory.
            applyHostingPolicies();
        }else {
            // Without HostingApp policies the last cached internal set is used; a missing cache
            // yields an empty map.
            internalPolicies = loadPolicies(LauncherConfig.CachingPolicy.INTERNAL);
        }

        externalPolicies = loadPolicies(LauncherConfig.CachingPolicy.EXTERNAL);
        // Each "gd_policy_update" event re-reads HostingApp policies through
        // PolicyRefreshListener.
        EventBus.register(updateListener, EventBus.Event.class, "gd_policy_update");
    }

    public static PolicyManager getInstance() {

        if (instance == null) {
            synchronized (PolicyManager.class) {

                if (instance == null) {
                    instance = new PolicyManager();
                }
            }
        }

        return instance;
    }

    private HashMap loadPolicies(LauncherConfig.CachingPolicy policy) {
        HashMap rv = LauncherConfig.getPolicyPages(policy);
        // Never returns null, so callers can clear and fill the result directly.
        return (rv == null) ? new HashMap() : rv;
    }

    private String policyKey(SectionDescriptor section) {
        // Package "com.a" with action "open" gives "com.a.open", the same form as keys received
        // from the server.
        return String.format("%s.%s", section.getPackageName(), section.getAction());
    }

    private void scheduleReadyCheck() {
        // Removing before posting leaves at most one pending pull, so repeated triggers collapse
        // into one.
        handler.removeCallbacks(readyChecker);
        handler.postDelayed(readyChecker, 0);
    }

    private void scheduleRetry() {
        // Same collapsing for pushes: only one retry task is ever pending.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 0);
    }

    /**
     * Replaces internal policies with HostingApp's set, persists them and marks them dirty so they
     * get pushed. It does nothing if HostingApp returns null or internal policies were never
     * created.
     */
    final synchronized void applyHostingPolicies() {
        Logger.debug(PolicyManager.class, "Getting policies from HostingApp");
        HashMap policies = (HashMap) HostingApp.getInstance().getSectionPolicies();

        if (policies != null && internalPolicies != null) {
            internalPolicies.clear();
            internalPolicies.putAll(policies);

            LauncherConfig.setPolicyPages(LauncherConfig.CachingPolicy.INTERNAL, internalPolicies);

            policiesDirty = true;

            if (online) {
                scheduleRetry();
            }

            if (listener != null) {
                PolicyChangeListener callback = (PolicyChangeListener) listener.get();

                if (callback != null) {
                    Logger.debug(PolicyManager.class, "Policies updated. Notifying listener.");
                    callback.onPoliciesChanged();
                }
            }
        }else {
            Logger.info(PolicyManager.class, "HostingApp didn't provide policies. Skip update.");
        }

    }

    @Override
    public void onStateChanged(PolicySyncService.SyncState state, PolicySyncService.SyncState oldState) {
        online = state != PolicySyncService.SyncState.OFFLINE;

        // Only the STARTED to READY step, which follows a fresh server configuration, triggers a
        // pull and, if changes are unconfirmed, a push. READY after BUSY does not.
        if (state == PolicySyncService.SyncState.READY && oldState == PolicySyncService.SyncState.STARTED) {
            scheduleReadyCheck();

            if (policiesDirty) {
                scheduleRetry();
            }
        }

        // Pending pulls and pushes are dropped while offline and rescheduled at the next STARTED
        // to READY step.
        if (!online) {
            handler.removeCallbacks(retryTask);
            handler.removeCallbacks(readyChecker);
        }
    }

    @Override
    public void onStoreResult(Boolean success) {
    }

    public void setListener(PolicyChangeListener callback) {
        listener = new WeakReference(callback);
        // A new listener triggers a pull so it soon sees current server policies.
        scheduleReadyCheck();
    }

    @Override
    public synchronized void onPoliciesReceived(Map policies) {
        // A null map, passed when the body is absent or unparsable, leaves the external cache
        // untouched.
        if (policies != null) {
            Logger.info(PolicyManager.class, "Policies set received from GEMS server");
            externalPolicies.clear();

            // Entries for the own package are skipped: with packageName "com.a", "com.a.open" is
            // dropped while "com.ab.open" and "com.b.open" are kept.
            String ownPrefix = packageName + ".";

            for (Map.Entry<String, Object> policy : (Set<Map.Entry>) policies.entrySet()) {
                if (!policy.getKey().startsWith(ownPrefix)) {
                    externalPolicies.put(policy.getKey(), policy.getValue());
                }
            }


            LauncherConfig.setPolicyPages(LauncherConfig.CachingPolicy.EXTERNAL, externalPolicies);

            if (listener != null && listener.get() != null) {
                Logger.debug(PolicyManager.class, "Notify listener about policies update");
                ((PolicyChangeListener) listener.get()).onPoliciesChanged();
            }
        }
    }

    public synchronized boolean isPolicyEnabled(SectionDescriptor section) {
        boolean allow = true;

        // Sections not under policy control are always enabled.
        if (section.isPolicyControlled()) {
            String policy = policyKey(section);

            // The internal value wins, then the external value if online; a section with no known
            // policy is disabled.
            if (internalPolicies != null && internalPolicies.containsKey(policy)) {
                allow = (Boolean) internalPolicies.get(policy);

            }else if (online && externalPolicies != null && externalPolicies.containsKey(policy)) {
                allow = (Boolean) externalPolicies.get(policy);

            } else {
                allow = false;
            }
        }

        return allow;
    }

    @Override
    public void onPoliciesPushed(Map policies) {
    }

    @Override
    public void onUpdateResult(Boolean success) {
        // A failed update schedules another push; success clears the dirty flag so reconnecting
        // does not push again.
        if (!success) {
            Logger.warn(PolicyManager.class, "Update policies on GEMS failed. Retrying...");
            scheduleRetry();

        } else {
            policiesDirty = false;
        }
    }

}
