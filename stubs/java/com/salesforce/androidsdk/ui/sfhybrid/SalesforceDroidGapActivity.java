// Stands in for the Salesforce Mobile SDK fork: SalesforceDroidGapActivity, the hybrid app's main screen
// (a Cordova activity showing the Salesforce web app). As the fork did, it creates the app's
// GdsfDroidGapActivityHelper and drives it: web view and chrome clients, lifecycle, menu, results.
package com.salesforce.androidsdk.ui.sfhybrid;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.solmetro.gdsf.GDForSFGapViewClient;
import com.solmetro.gdsf.security.GdsfClientManager;
import com.solmetro.gdsf.ui.GdsfDroidGapActivityHelper;
import com.solmetro.gdsf.ui.fragment.IHandleDialogFragment;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class SalesforceDroidGapActivity extends CordovaActivity implements IHandleDialogFragment {

    /** When the web app was last reloaded (ms since the epoch). */
    public static long reloadTime;

    /** Covers the web view while it is hidden. */
    public View coverLayout;

    protected RestClient client;
    private boolean webAppLoaded;
    private GdsfDroidGapActivityHelper helper;
    private ClientManager clientManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new GdsfDroidGapActivityHelper(this, appView);
        ProgressBar spinner = new ProgressBar(this);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        helper.setProgressBar(spinner, bar);
        helper.onCreate();
        clientManager = buildClientManager();
        init();
        coverLayout = new View(this);
        coverLayout.setBackgroundColor(Color.WHITE);
        coverLayout.setVisibility(View.INVISIBLE);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        content.addView(coverLayout);
        content.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    protected ClientManager buildClientManager() {
        return GdsfDroidGapActivityHelper.buildClientManager(this);
    }

    @Override
    protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
        return helper.makeCordovaWebViewClient(webView);
    }

    @Override
    protected CordovaChromeClient makeChromeClient(CordovaWebView webView) {
        return helper.makeCordovaChromeClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.onStart();
    }

    /** Signed in: loads the page the app was restarted with ("failingUrl"), else the home page. Else: the login screen. */
    @Override
    protected void onResume() {
        super.onResume();
        client = new GdsfClientManager(this, clientManager).peekRestClient();
        helper.onResumeStart(client);
        if (client == null) {
            startActivity(new Intent(this, SalesforceSDKManager.getInstance().getLoginActivityClass()));
        } else if (appView.getUrl() == null) {
            String url = getIntent().getStringExtra("failingUrl");
            if (url == null) {
                url = SalesforceWebViewClientHelper.getAppHomeUrl(this);
            }
            if (url == null) {
                UserAccount user = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser();
                url = user.getInstanceServer() + GDForSFGapViewClient.APP_PATH;
            }
            loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        helper.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }

    /** Load errors are the helper's (its "Network error" dialog): Cordova's own error dialog is not shown. */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return helper.makeMenu(menu, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onMunuItemSelected(item, this) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        helper.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void openDialogFragment(DialogFragment fragment, String tag) {
        helper.openDialogFragment(fragment, tag);
    }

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
