package com.solmetro.launcher;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.launcher.comms.ConnectivityMonitor;
import com.solmetro.launcher.policies.PolicyManager;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class HostingApp {
    //Singleton instance of HostingApp
    private static AtomicReference instance = new AtomicReference<HostingApp>();
    //Application context
    private Context context;
    //Policies of the section
    private Map sectionPolicies;
    //Service listener provided from application.
    private GDServiceListener serviceListener;
    //Request code for launcher.
    private int hostingAppRequestCode = 101;
    //Authorization state
    private AtomicReference authorized = new AtomicReference<Boolean>(false);

    //Callback for receiving settings command from launcher.
    LauncherCommandCallback onCommandCallback = null;

    public class UninitializedException extends RuntimeException {
        @Override
        public String getMessage() {
            return "HostingApp not initialized yet. Please use HostingApp.getInstance().initialize(Application)";
        }
    }

    //Gets singleton instance of HostingApp class.
    public static HostingApp getInstance() {
        // A new HostingApp is built on every call, but only the first one stored is ever kept and
        // returned.
        instance.compareAndSet(null, new HostingApp());
        return (HostingApp) instance.get();
    }

    //Returns context of Application. Must be initialized first.
    public Context getContext() {
        if (this.context == null)
            throw new UninitializedException();

        return this.context;
    }

    //Returns section policies
    public Map getSectionPolicies() {
        return sectionPolicies;
    }

    //Provides request code for launcher.
    @Deprecated
    public int getHostingAppRequestCode() {
        return hostingAppRequestCode;
    }

    //Service listener provided from application.
    public GDServiceListener getServiceListener() {
        return serviceListener;
    }

    //Returns authorization state
    public boolean isAuthorized() {
        // Unboxing is safe because the reference starts as false and is only ever set to a
        // boolean.
        return (boolean) authorized.get();
    }

    private GDServiceClientListener clientServiceListener = null;

    public GDServiceClientListener getClientServiceListener() {
        // Created lazily on first use unless one was already supplied through
        // setClientServiceListener.
        if (clientServiceListener == null)
            clientServiceListener = new ServiceListener(this);
        return clientServiceListener;
    }

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread
     * dispatches.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void dispatchCommandCallback() {
        // Nothing is posted when no callback is set at the time of the call.
        if (onCommandCallback != null)
            handler.post(new SettingsCommandRunnable(this));
    }

    public LauncherCommandCallback getOnCommandCallback() {
        return onCommandCallback;
    }

    public String getVersion() {
        return "2.3.0.106";
    }

    //Initializes application class
    public void initialize(Application app) {
        if (app != null) {
            Logger.info(HostingApp.class, "HostingApp initialized");
        }

        Logger.info(HostingApp.class, "LAUNCHER VERSION " + getVersion());

        // A null app leaves context null, so getContext, setAuthorized and setSectionPolicy will
        // keep throwing.
        this.context = app;
        if (app != null) ConnectivityMonitor.getInstance().register(app);
    }

    //Sets state of authorization
    public void setAuthorized(boolean newAuthValue) {

        // Throws until initialize has been given a non-null Application.
        if (context == null) {
            throw new UninitializedException();
        }

        // The event is posted only when the stored value actually flips, so setting the same state
        // twice posts nothing.
        if (authorized.compareAndSet(!newAuthValue, newAuthValue))
            EventBus.post(newAuthValue, "gd_authorized_state_changed");
    }

    public void setClientServiceListener(GDServiceClientListener gdServiceClientListener) {
        clientServiceListener = gdServiceClientListener;
    }

    //Sets request code for launcher.
    @Deprecated
    public void setHostingAppRequestCode(int hostingAppRequestCode) {
        this.hostingAppRequestCode = hostingAppRequestCode;
    }

    //Sets callback listener for settings options.
    public void setOnCommandCallback(LauncherCommandCallback onCommandCallback) {
        this.onCommandCallback = onCommandCallback;
    }

    //Sets section policies and notifies listeners about the update.
    public void setSectionPolicy(Map sectionPolicy) {

        // Throws until initialize has been given a non-null Application.
        if (context == null) {
            throw new UninitializedException();
        }

        // Called only for its side effect, because the returned instance is not used here.
        PolicyManager.getInstance();

        this.sectionPolicies = sectionPolicy;

        // A null map is still stored, replacing any earlier policies, but listeners are not told
        // about it.
        if (sectionPolicies != null) {
            Logger.info(HostingApp.class, "Application updated it's policies. Notifying listeners.");
            GDStateNotifier.onUpdatePolicy();
        }
    }

    //Sets service listener as provided from Application.
    public void setServiceListener(GDServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    //Posts visibility state change and optionally a launch button update.
    public void setVisible(boolean show, boolean sendLaunchButtonNotification) {
        // The visibility event is always posted, and the launch button update only when asked for.
        EventBus.post(show, "launcher_visibility_change");

        if (sendLaunchButtonNotification){
            EventBus.post(new EventBus.Event("update_launch_button"));
        }
    }

    public interface LauncherCommandCallback {
        public void onSettingsCommand();
    }
}
