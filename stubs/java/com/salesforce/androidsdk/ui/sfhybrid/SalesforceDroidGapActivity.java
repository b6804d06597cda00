// Stands in for the Salesforce Mobile SDK fork: SalesforceDroidGapActivity, the hybrid app's main screen
// (a Cordova activity showing the Salesforce web app).
package com.salesforce.androidsdk.ui.sfhybrid;

import android.view.View;

import com.salesforce.androidsdk.rest.RestClient;

import org.apache.cordova.CordovaActivity;

public class SalesforceDroidGapActivity extends CordovaActivity {

    /** When the web app was last reloaded (ms since the epoch). */
    public static long reloadTime;

    /** Covers the web view while it is hidden. */
    public View coverLayout;

    protected RestClient client;
    private boolean webAppLoaded;

    public boolean isWebAppLoaded() {
        return webAppLoaded;
    }

    public void setWebAppLoaded(boolean webAppLoaded) {
        this.webAppLoaded = webAppLoaded;
    }

    /** The REST client of the signed-in user, or null before sign-in. */
    public RestClient getClient() {
        return client;
    }
}
