// Stands in for the Salesforce Mobile SDK fork: PushMessaging, registration of a user for push notifications.
// Registration is recorded on the device per user; no push service is contacted, so it completes within register().
package com.salesforce.androidsdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.salesforce.androidsdk.accounts.UserAccount;

public class PushMessaging {

    private static final String GCM_PREFS = "gcm_prefs";
    private static final String IN_PROGRESS = "inprogress_";
    private static final String REGISTERED = "registered_";

    private static String userKey(UserAccount account) {
        return account.getOrgId() + "_" + account.getUserId();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRegistered(Context context, UserAccount account) {
        return account != null && prefs(context).getBoolean(REGISTERED + userKey(account), false);
    }

    public static boolean isInProgress(Context context, UserAccount account) {
        return account != null && prefs(context).getBoolean(IN_PROGRESS + userKey(account), false);
    }

    public static void register(Context context, UserAccount account) {
        if (account == null || isRegistered(context, account) || isInProgress(context, account)) {
            return;
        }
        String key = userKey(account);
        prefs(context).edit().putBoolean(IN_PROGRESS + key, true).commit();
        prefs(context).edit().putBoolean(REGISTERED + key, true).remove(IN_PROGRESS + key).commit();
    }
}
