// Stands in for the Salesforce Mobile SDK fork: SalesforceSDKManager, the SDK's entry point for a hybrid app.
package com.salesforce.androidsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.push.PushNotificationInterface;
import com.salesforce.androidsdk.rest.ClientManager.LoginOptions;
import com.salesforce.androidsdk.ui.LoginActivity;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;

public class SalesforceSDKManager {

    /** Login server used until the app picks another one. */
    public static final String DEFAULT_LOGIN_URL = "https://login.salesforce.com";

    /** Supplies the keys the SDK asks the app for. */
    public interface KeyInterface {
        String getKey(String name);
    }

    private static SalesforceSDKManager INSTANCE;

    private final Context context;
    private final KeyInterface keyImpl;
    private PushNotificationInterface pushNotificationReceiver;
    private boolean useNTLM;

    protected SalesforceSDKManager(Context context, KeyInterface keyImpl) {
        this.context = context;
        this.keyImpl = keyImpl;
    }

    /** Called once by the application as its process starts (each new Application takes over). */
    public static void initHybrid(Context context, KeyInterface keyImpl) {
        INSTANCE = new SalesforceSDKManager(context, keyImpl);
    }

    public static SalesforceSDKManager getInstance() {
        return INSTANCE;
    }

    public Context getAppContext() {
        return context;
    }

    public String getAccountType() {
        return context.getPackageName();
    }

    public Class<? extends Activity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    public LoginOptions getLoginOptions() {
        return new LoginOptions(DEFAULT_LOGIN_URL, null, null, null, null);
    }

    public boolean shouldLogoutWhenTokenRevoked() {
        return true;
    }

    public UserAccountManager getUserAccountManager() {
        return UserAccountManager.getInstance();
    }

    public void logout(Activity frontActivity) {
        logout(frontActivity, true);
    }

    /** Forgets the current user and the web session; with showLoginPage the main screen starts anew. */
    public void logout(Activity frontActivity, boolean showLoginPage) {
        getUserAccountManager().setCurrentUserAccount(null);
        removeAllCookies();
        if (frontActivity != null) {
            frontActivity.finish();
        }
        if (showLoginPage) {
            Intent i = new Intent(context, SalesforceDroidGapActivity.class);
            i.setPackage(context.getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public void removeAllCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void setPushNotificationReceiver(PushNotificationInterface receiver) {
        pushNotificationReceiver = receiver;
    }

    public PushNotificationInterface getPushNotificationReceiver() {
        return pushNotificationReceiver;
    }

    /** Whether web view sign-in answers HTTP auth with NTLM. */
    public void setUseNTLM(boolean useNTLM) {
        this.useNTLM = useNTLM;
    }
}
