/*
 * Gates app-store sections on an entitlement check. requestEntitlementVersions asks GDAndroid for
 * the versions of one feature, and the answer comes back through onReceivedEntitlementVersions.
 * That answer updates a static flag shared by all instances, which isAllowed reads, and the
 * registered listener is told whenever the flag flips.
 */
package com.solmetro.launcher.policies;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDEntitlementVersionsRequestCallback;
import com.solmetro.launcher.controller.SectionDescriptor;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class AppStoreEntitlement implements GDEntitlementVersionsRequestCallback {

    /**
     * Matches full names such as "com.solmetro.gdgma.appstore"; only these sections depend on the
     * entitlement.
     */
    private static final Pattern APP_STORE_PATTERN = Pattern.compile("com\\.solmetro\\.(gdgma)?(goodaccess\\.enterprise)?(android\\.gdagent)?\\.appstore");

    private static AppStoreEntitlement instance = null;
    private static AtomicBoolean entitled = new AtomicBoolean(false);

    /**
     * Held weakly, so a listener that nothing else references can be collected and then simply
     * gets no notifications.
     */
    private WeakReference listener;

    private final static Object LOCK = new Object();

    private synchronized void notifyListener() {
        if (listener != null) {
            PolicyChangeListener callback = (PolicyChangeListener) listener.get();
            if (callback != null) {
                callback.onPoliciesChanged();
            }
        }
    }

    synchronized public void requestEntitlementVersions() {
        GDAndroid.getInstance().getEntitlementVersions("com.solmetro.feature.appstore", this);
    }

    public void setListener(PolicyChangeListener callback) {
        this.listener = new WeakReference(callback);

    }

    synchronized public boolean isAllowed(SectionDescriptor section) {
        // Sections outside the pattern are always allowed; matching ones are allowed only after a
        // successful entitlement answer.
        return !APP_STORE_PATTERN.matcher(section.getFullName()).matches() || entitled.get();
    }

    @Override
    public void onReceivedEntitlementVersions(int status, int lastResult, List entitlementVersions) {
        // A non-zero lastResult or an empty list counts as not entitled.
        boolean success = lastResult == 0 && !entitlementVersions.isEmpty();
        // compareAndSet succeeds only when the flag actually changes, for example false to true on
        // the first success, so repeated identical answers notify no one.
        if (entitled.compareAndSet(!success, success)) {
            notifyListener();
        }
    }

}
