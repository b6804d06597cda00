package com.solmetro.gd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.client.AuthorizationState;
import com.solmetro.gd.icc.internal.ServiceClientConnectionImpl;
import com.solmetro.gd.icc.internal.ServiceClientManager;
import com.solmetro.gd.icc.internal.ServiceConnectionImpl;
import com.solmetro.gd.icc.internal.ServiceManager;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.TEELoader;
import com.solmetro.gd.ndkproxy.clipboard.ClipboardGuardRegistry;
import com.solmetro.gd.ndkproxy.ui.GDSplitBillingUI;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.service.ServiceStateManager;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gd.ui.UiManager;
import com.solmetro.gd.ui.splitbilling.SplitBillingNotifier;
import com.solmetro.gd.utils.AuthorizationUtils;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gt.gfe.util.GTServiceDiscovery;
import com.solmetro.gt.gfe.util.ServiceItem;
import com.solmetro.gt.gfe.util.SupportingApp;
import com.solmetro.gt.icc.Config;
import com.solmetro.gt.icc.delegation.IccControllerImpl;
import com.solmetro.gt.ndkproxy.icc.IccActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The GD library's entry point: starts the GD runtime for the application, authorizes it and reports its state
 * to the application's <code>GDStateListener</code> on the main thread.
 */
public final class GDAndroid {

    private static GDAndroid instance;
    private static final int CHANGE_PASSWORD_PRIORITY = 5;

    private final Dispatcher dispatcher = new Dispatcher();
    private GDStateListener stateListener;
    private IccControllerImpl icc;
    private ServiceClientConnectionImpl iccClient;
    private ServiceConnectionImpl iccServer;

    public static synchronized GDAndroid getInstance() {
        if (instance == null) {
            instance = new GDAndroid();
        }
        return instance;
    }

    /**
     * Sets the listener of the application's GD state (authorized, locked, wiped, updates).
     */
    public void setGDStateListener(GDStateListener listener) {
        stateListener = listener;
    }

    /**
     * Called by each activity of the application as it is created: starts the GD runtime for the application,
     * and authorizes it when it is not yet authorized; <code>onAuthorized</code> follows on the main thread.
     */
    public void activityInit(Activity activity) {
        GDRuntime runtime = GDRuntime.getInstance();
        runtime.start(activity.getApplicationContext(), dispatcher);
        start(activity.getApplicationContext());
        if (UiManager.getInstance().getContext() != activity.getApplicationContext()) { // the runtime's UI side starts
            UIStateManager.getInstance().addListener(ServiceStateManager.getInstance());
            UIStateManager.getInstance().addListener(GDInternalActivity.UI_HANDLER);
            GDSplitBillingUI.initializeInstance();
            SplitBillingNotifier.initialize(activity);
            ClipboardGuardRegistry.getInstance().init(activity);
            boolean protect = GDRuntimeUI.getInstance().isClipboardProtected();
            ClipboardGuardRegistry.getInstance().configure(protect, protect, GDRuntimeUI.getInstance().isClipboardStrict(), true);
            TEELoader.setup(activity);
        }
        UiManager.getInstance().init(activity);
        if (!runtime.isAuthorized()) {
            runtime.authorize();
        }
    }

    /**
     * Starts the library once per process. The ICC: the controller goes to the receiving activity, and the service
     * client and server connections register with it as soon as it is up; the ICC API gets them when the
     * application is authorized.
     */
    private synchronized void start(final Context context) {
        if (icc != null) {
            return;
        }
        icc = new IccControllerImpl(context, new Config() {
            public void onFront(String version) {
                Intent front = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (front != null) {
                    context.startActivity(front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        });
        IccActivity.registerController(icc);
        iccClient = new ServiceClientConnectionImpl(icc);
        iccServer = new ServiceConnectionImpl(icc);
        Thread connect = new Thread(new Runnable() {
            public void run() {
                iccClient.connect();
                iccServer.connect();
            }
        }, "GDIccConnect");
        connect.setDaemon(true);
        connect.start();
    }

    private synchronized void setIccConnections() {
        if (iccClient != null) {
            ServiceClientManager.getInstance().setConnection(iccClient);
            ServiceManager.getInstance().setConnection(iccServer);
        }
    }

    public Map<String, Object> getApplicationPolicy() {
        return GDRuntime.getInstance().getApplicationPolicy();
    }

    public Map<String, Object> getApplicationConfig() {
        return GDRuntime.getInstance().getApplicationConfig();
    }

    /**
     * The applications that provide a service, from the services registry.
     */
    public Vector<GDAppDetail> getApplicationDetailsForService(String serviceId, String version) {
        Vector<GDAppDetail> details = new Vector<GDAppDetail>();
        try {
            List<SupportingApp> apps = GTServiceDiscovery.getAppsSupportingService(
                    GDRuntime.getInstance().getContext(), new ServiceItem(serviceId, version));
            for (SupportingApp app : apps) {
                details.add(new GDAppDetail(app.application.packageName, app.appAddress));
            }
        } catch (Exception e) {
            GDLog.log(12, "getApplicationDetailsForService: " + e);
        }
        return details;
    }

    /**
     * Asks which versions of an entitlement the user has; the answer reaches the callback on the main thread
     * (an empty list when the user is not entitled).
     */
    public void getEntitlementVersions(String entitlementId, final GDEntitlementVersionsRequestCallback callback) {
        final List<String> versions = new ArrayList<String>(GDRuntime.getInstance().getEntitlementVersions(entitlementId));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onReceivedEntitlementVersions(0, 0, versions);
            }
        });
    }

    /**
     * Opens the change password screen through the UI state; false when the enterprise set no password for the container.
     */
    public boolean openChangePasswordUI() throws com.solmetro.gd.error.GDNotAuthorizedError {
        AuthorizationUtils.checkAuthorized();
        if (!GDRuntime.getInstance().isPasswordEnabled()) {
            return false;
        }
        UIStateManager.getInstance().showView(new ComponentHolder.ComponentState(
                ComponentHolder.ScreenType.UI_SCREEN_CHANGE_PASSWORD, CHANGE_PASSWORD_PRIORITY));
        return true;
    }

    /**
     * The GD library's version (raw resource gd_lib_version).
     */
    public static String getVersion() {
        try {
            InputStream in = GDRuntime.getInstance().getContext().getResources().openRawResource(R.raw.gd_lib_version);
            byte[] b = new byte[in.available()];
            int n = in.read(b);
            in.close();
            return new String(b, 0, Math.max(n, 0), "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** Hands the runtime's events to the application's listener and the library's own, on the main thread. */
    private final class Dispatcher implements GDStateListener {

        private void post(final Event event) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    List<GDStateListener> all = new ArrayList<GDStateListener>(AuthorizationState.getInstance().getListeners());
                    if (stateListener != null) {
                        all.add(0, stateListener);
                    }
                    for (GDStateListener l : all) {
                        event.send(l);
                    }
                }
            });
        }

        public void onAuthorized() {
            setIccConnections();
            post(new Event() { void send(GDStateListener l) { l.onAuthorized(); } });
        }

        public void onLocked() {
            post(new Event() { void send(GDStateListener l) { l.onLocked(); } });
        }

        public void onWiped() {
            post(new Event() { void send(GDStateListener l) { l.onWiped(); } });
        }

        public void onUpdateConfig(final Map<String, Object> config) {
            post(new Event() { void send(GDStateListener l) { l.onUpdateConfig(config); } });
        }

        public void onUpdatePolicy(final Map<String, Object> policy) {
            post(new Event() { void send(GDStateListener l) { l.onUpdatePolicy(policy); } });
        }

        public void onUpdateServices() {
            post(new Event() { void send(GDStateListener l) { l.onUpdateServices(); } });
        }

        public void onUpdateEntitlements() {
            post(new Event() { void send(GDStateListener l) { l.onUpdateEntitlements(); } });
        }

        public void onUpdateDataPlan() {
            post(new Event() { void send(GDStateListener l) { l.onUpdateDataPlan(); } });
        }
    }

    private abstract static class Event {
        abstract void send(GDStateListener l);
    }

    private GDAndroid() {
    }
}
