// Stands in for the Salesforce Mobile SDK fork: UpgradeManager, which records the SDK version the account data was written with.
package com.salesforce.androidsdk.app;

import android.content.SharedPreferences;

public class UpgradeManager {

    public static final String SDK_VERSION = "3.2.0";
    private static final String VERSION_SHARED_PREF = "version_info";
    private static final String ACC_MGR_KEY = "acc_mgr_version";

    private static UpgradeManager INSTANCE;

    public static synchronized UpgradeManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpgradeManager();
        }
        return INSTANCE;
    }

    /** Brings the stored account data to this version; the stored data has had one layout so far. */
    public synchronized void upgradeAccMgr() {
        SharedPreferences prefs = SalesforceSDKManager.getInstance().getAppContext()
                .getSharedPreferences(VERSION_SHARED_PREF, 0);
        if (!SDK_VERSION.equals(prefs.getString(ACC_MGR_KEY, ""))) {
            prefs.edit().putString(ACC_MGR_KEY, SDK_VERSION).commit();
        }
    }
}
