// Stands in for the Salesforce Mobile SDK fork: SalesforceWebViewClientHelper, which remembers the web app's home page.
package com.salesforce.androidsdk.ui.sfhybrid;

import android.content.Context;

public class SalesforceWebViewClientHelper {

    private static final String SFDC_WEB_VIEW_CLIENT_SETTINGS = "sfdc_gapviewclient";
    private static final String APP_HOME_URL_PROP_KEY = "app_home_url";

    /** The home page recorded by setAppHomeUrl, or null. */
    public static String getAppHomeUrl(Context ctx) {
        return ctx.getSharedPreferences(SFDC_WEB_VIEW_CLIENT_SETTINGS, Context.MODE_PRIVATE)
                .getString(APP_HOME_URL_PROP_KEY, null);
    }

    public static void setAppHomeUrl(Context ctx, String url) {
        ctx.getSharedPreferences(SFDC_WEB_VIEW_CLIENT_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(APP_HOME_URL_PROP_KEY, url).commit();
    }
}
