/*
 * Receives GD lifecycle callbacks and turns each one into shared state plus a local notification.
 * Authorize, lock and wipe set this handler's isAuthorized and gdStatus, the static
 * Good4SFEngine.isAuthorized flag and HostingApp's flag, then broadcast a matching action string
 * through NotificationCenter. Config and policy updates go to AppPolicyManager and GDStateNotifier
 * before their broadcast. A UI launch intent saved by setUILaunchIntent is held back until
 * onAuthorized starts it.
 */
package com.solmetro.gdsf.engine;

import android.content.Context;
import android.content.Intent;

import com.solmetro.gd.GDStateListener;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.logging.SystemInfoLog;
import com.solmetro.gdsf.security.AppPolicyManager;
import com.solmetro.launcher.GDStateNotifier;
import com.solmetro.launcher.HostingApp;
import com.salesforce.androidsdk.app.UpgradeManager;

import java.util.Map;

public class GDStateHandler implements GDStateListener {

    /**
     * Created lazily by the synchronized sharedInstance, and then shared by every caller.
     */
    private static GDStateHandler instance;
    /**
     * Action strings passed to broadcast; observers receive them by registering the same string
     * with NotificationCenter.addObserver.
     */
    public static final String GD_AUTHORIZED = "gd_authorized";
    public static final String GD_NOT_AUTHORIZED_PERMANENT = "gd_not_authorized_permanent";
    public static final String GD_NOT_AUTHORIZED_TEMPORARY = "gd_not_authorized_temporary";
    public static final String GD_CONFIG_CHANGED = "gd_config_changed";
    public static final String GD_POLICY_CHANGED = "gd_policy_changed";
    public static final String GD_SERVICES_CHANGED = "gd_services_changed";
    
    /**
     * Mirrors the action strings, plus GD_STATUS_UNKNOWN, which is the value until the first lock,
     * wipe or authorize callback.
     */
    public enum GDStatus { GD_AUTHORIZED, GD_NOT_AUTHORIZED_TEMPORARY, GD_CONFIG_CHANGED, GD_POLICY_CHANGED, GD_SERVICES_CHANGED, GD_STATUS_UNKNOWN, GD_NOT_AUTHORIZED_PERMANENT };
    
    private GDStatus gdStatus;
    private boolean isAuthorized;

    /* Intent for launching UI activity. We're delaying UI launch until GD is
       authorized. */
    private Intent uiIntent = null;
    /* Context that should be used for UI launch */
    private Context context = null;
    /* Flag showing if UI activity is already launched */
    private boolean uiLaunched = true;
    
    private GDStateHandler() {
        isAuthorized = false;
        
        gdStatus = GDStatus.GD_STATUS_UNKNOWN;
    }
    
    public GDStatus getGdStatus() {
        return gdStatus;
    }

    /**
     * Synchronized on the class so that two threads calling at once cannot each create a separate
     * handler.
     */
    public synchronized static GDStateHandler sharedInstance() {
        if (instance == null)
            instance = new GDStateHandler();
        return instance;
    }
    
    
    @Override
    public void onAuthorized() {
        Log.d("GDStateHandler.onAuthorized", "onAuthorized");
        // The handler flag, the engine flag and HostingApp are set together here; onLocked and
        // onWiped clear all three in the same way.
        isAuthorized = true;
        gdStatus = GDStatus.GD_AUTHORIZED;
        Good4SFEngine.isAuthorized = true;
        HostingApp.getInstance().setAuthorized(true);
        // GD context is initialized. If there are any pending upgrade jobs, run them now
        UpgradeManager.getInstance().upgradeAccMgr();
        AppPolicyManager.getInstance().init();
        // A failure while logging product info is only logged, so device logging, the UI launch
        // and the broadcast below still run.
        try {
            SystemInfoLog.sharedInstance().logProductInfo();
        } catch (Exception e) {
            Log.e(this, e.getMessage());
        }
        Utils.logDeviceInfo();        
        
        // Starts the saved intent at most once: uiLaunched becomes true afterwards, and only
        // setUILaunchIntent resets it. If the intent or the context is null, nothing starts and
        // the flag stays false.
        if ((!uiLaunched) && (uiIntent != null) && (context != null)) {
            Utils.startActivity(context, uiIntent);
            uiLaunched = true;
        }

        // The broadcast comes last, after the upgrade, the policy init and any UI launch have run.
        broadcast(GDStateHandler.GD_AUTHORIZED);
    }

    @Override
    public void onUpdateServices() {
        broadcast(GDStateHandler.GD_SERVICES_CHANGED);
    }

    @Override
    public void onUpdateConfig(Map<String, Object> appConfig) {
        // AppPolicyManager and GDStateNotifier receive the new config before observers get
        // GD_CONFIG_CHANGED; onUpdatePolicy follows the same order.
        AppPolicyManager.getInstance().updateConfig(appConfig);
        GDStateNotifier.onUpdateConfig();
        broadcast(GDStateHandler.GD_CONFIG_CHANGED);
    }
    
    @Override
    public void onUpdatePolicy(Map<String, Object> policy) {
        AppPolicyManager.getInstance().updatePolicy(policy);
        GDStateNotifier.onUpdatePolicy();
        broadcast(GDStateHandler.GD_POLICY_CHANGED);
    }

    /**
     * Entitlement and data plan updates change no state and send no broadcast.
     */
    @Override
    public void onUpdateEntitlements() {
    }

    @Override
    public void onUpdateDataPlan() {
    }

    @Override
    public void onWiped() {
        isAuthorized = false;
        // A wipe maps to the permanent not-authorized status, while onLocked uses the temporary
        // one; neither clears a saved UI intent.
        gdStatus = GDStatus.GD_NOT_AUTHORIZED_PERMANENT;
        
        Good4SFEngine.isAuthorized = false;
        HostingApp.getInstance().setAuthorized(false);
        broadcast(GDStateHandler.GD_NOT_AUTHORIZED_PERMANENT);
    }

    @Override
    public void onLocked() {
        Log.d("GDStateHandler.onLocked","GD_NOT_AUTHORIZED_TEMPORARY");
        isAuthorized = false;
        gdStatus = GDStatus.GD_NOT_AUTHORIZED_TEMPORARY;
        
        Good4SFEngine.isAuthorized = false;
        HostingApp.getInstance().setAuthorized(false);
        broadcast(GDStateHandler.GD_NOT_AUTHORIZED_TEMPORARY);
    }

    /**
     * Needs NotificationCenter.initialize to have run first, otherwise sharedInstance throws a
     * RuntimeException.
     */
    private void broadcast(String notificationMsg) {
        NotificationCenter.sharedInstance().postNotification(notificationMsg);
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    /**
     * Save intent that will be needed for ui launch later
     */
    public void setUILaunchIntent(Intent intent, Context context) {
        // Only stores the intent and context; even if GD is already authorized, the intent starts
        // at the next onAuthorized call, not here.
        uiIntent = intent;
        uiLaunched = false;
        this.context = context;
    }
}
