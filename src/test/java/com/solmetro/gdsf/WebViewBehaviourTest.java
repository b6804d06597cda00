/*
 * Robolectric tests that drive the hybrid main screen's Cordova web view through its view client,
 * chrome client, key listener and download listener, then check the dialogs, loaded URLs,
 * policy-driven view flags and started intents that result. setUp resets the process, signs in,
 * launches from the launcher intent, and takes the web view and both of its clients from
 * Robolectric's shadow. Policies are switched through the AppPolicyManager singleton before a
 * client call. AppRun.idle() then runs the queued main-thread work, so posted dialogs, broadcasts
 * and reloads land before the asserts.
 */
package com.solmetro.gdsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.engine.NotificationCenter;
import com.solmetro.gdsf.security.AppPolicyManager;
import com.solmetro.gdsf.ui.GdsfDroidGapActivityHelper;
import com.solmetro.salesforce1.AppRun;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewBehaviourTest {

    /**
     * Start page of the signed-in app; tests append fragments such as #/feed to it so that a later
     * load can be told apart from the first.
     */
    private static final String HOME = "https://acme.my.salesforce.com/one/one.app";

    private SalesforceDroidGapActivity main;
    private CordovaWebView webView;
    private GDForSFGapViewClient client;
    private GdsfDroidGapActivityHelper.JsHandleChromClient chrome;

    /**
     * The process is reset first and the launch comes last; the cast throws ClassCastException if
     * the launcher intent opens any screen other than the main one.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        AppRun.signIn("https://acme.my.salesforce.com");
        main = (SalesforceDroidGapActivity) AppRun.startApp(AppRun.launcherIntent());
        // The web view is found by view id 100 and its clients are read back from the shadow; the
        // casts fail at once if the app installed clients of other types.
        webView = (CordovaWebView) main.findViewById(100);
        client = (GDForSFGapViewClient) shadowOf(webView).getWebViewClient();
        chrome = (GdsfDroidGapActivityHelper.JsHandleChromClient) shadowOf(webView).getWebChromeClient();
    }

    /**
     * Scans only the direct children of the content frame and returns the first indeterminate
     * ProgressBar, so a spinner nested deeper is not found; the AssertionError makes a missing
     * spinner fail as an assertion rather than as a NullPointerException.
     */
    private ProgressBar spinner() {
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressBar && ((ProgressBar) content.getChildAt(i)).isIndeterminate()) {
                return (ProgressBar) content.getChildAt(i);
            }
        }
        throw new AssertionError("no spinner");
    }

    /**
     * A throwaway JsResult for the alert hooks: an empty anonymous subclass whose receiver ignores
     * completion, so whatever the chrome client does with it has no effect on the test.
     */
    private static JsResult result() {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        }) {
        };
    }

    @Test
    public void pageStatusesReachTheHelperAndALoadErrorOffersARetryThroughTheLauncher() throws Exception {
        // Hidden first, so the VISIBLE check below proves that onPageStarted showed the spinner
        // and that it was not simply still up from the launch.
        spinner().setVisibility(View.INVISIBLE);
        client.onPageStarted(webView, HOME, null);
        AppRun.idle();
        assertEquals(View.VISIBLE, spinner().getVisibility());
        // Finishing the page is what sets the web app as loaded, which is checked after idling.
        client.onPageFinished(webView, HOME);
        AppRun.idle();
        assertTrue(main.isWebAppLoaded());

        // a page to load, sent by another installed app, does not reach the web view; the app's own does
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(main.getPackageManager()).installPackage(notes);
        // The broadcast is addressed to this app by setPackage and carries a load status with a
        // foreign URL; after idling, the web view's last loaded URL must still be HOME.
        main.createPackageContext(notes.packageName, 0).sendBroadcast(new Intent("loading_progress")
                .setPackage(main.getPackageName()).putExtra("key_page_url", "https://www.example.com/")
                .putExtra("key_load_status", GDForSFGapViewClient.LoadingStatus.LoadPage));
        AppRun.idle();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        // NotificationCenter.sendStatus is the in-app path for the same status, and its URL,
        // fragment included, becomes the last loaded one.
        NotificationCenter.sendStatus(GDForSFGapViewClient.LoadingStatus.LoadPage, HOME + "#/feed");
        AppRun.idle();
        assertEquals(HOME + "#/feed", shadowOf(webView).getLastLoadedUrl());

        // a timeout while the page loads: only the app's own dialog shows, and the screen stays
        client.onPageStarted(webView, HOME + "#/feed", null);
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timed out", HOME + "#/feed");
        AppRun.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(main.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network error", shadowOf(dialog).getTitle().toString());
        // The message is matched on the text error_timeout, not on the description passed to
        // onReceivedError.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("error_timeout"));
        // The positive button is the retry: it starts an activity with the launcher action, passes
        // the failed URL with its fragment as the failingUrl extra, and finishes the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent restart = AppRun.nextStarted();
        assertEquals("com.solmetro.salesforce1.launch", restart.getAction());
        assertEquals(HOME + "#/feed", restart.getStringExtra("failingUrl"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksFollowTheWhitelistBrowserAndMapPolicies() {
        // A link on the signed-in domain is not overridden, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://acme.my.salesforce.com/apex/page"));

        AppPolicyManager.getInstance().setAllowBrowserLink(false);
        // Returning true means the client handled a link to an outside domain; with browser links
        // disallowed, it shows the administrator dialog and opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        AppRun.idle();
        assertEquals("Your IT administrator does not allow opening this link.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppPolicyManager.getInstance().setAllowBrowserLink(true);
        // With browser links allowed, the host's package manager has no activity for the link, so
        // the client reports that no app was found.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        AppRun.idle();
        assertEquals("No available apps found for the request!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppPolicyManager.getInstance().setAllowOpenMap(false);
        // A geo: link is governed by its own map policy, separate from the browser-link policy.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=1+Market+St"));
        AppRun.idle();
        assertEquals("Your IT administrator does not allow opening this link.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theBrowserChooserShowsAgainWhenTheScreenIsRestoredAfterTheProcessEnded() throws Exception {
        // Two activities with VIEW, DEFAULT and https filters give two matches for an https link,
        // so the client shows a chooser that lists both.
        for (String pkg : new String[] {"com.example.browser", "com.example.reader"}) {
            ComponentName browser = new ComponentName(pkg, pkg + ".BrowserActivity");
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme("https");
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, view);
        }
        AppPolicyManager.getInstance().setAllowBrowserLink(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        AppRun.idle();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());

        // Saving state through Instrumentation, then building a new activity from the same intent
        // and bundle, recreates the screen as after its process ended; setup(state) runs the full
        // create-to-resume path with that state.
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        Activity restored = Robolectric.buildActivity(SalesforceDroidGapActivity.class, main.getIntent()).setup(state).get();
        // its page never finishes on the host: no load timeout of it reaches later tests
        ReflectionHelpers.setField(ReflectionHelpers.getField(restored, "appView"), "loadUrlTimeout", -1);
        AppRun.idle();
        // The chooser comes back through its DialogFragment, found by tag, and lists both browsers
        // again.
        AlertDialog chooser = (AlertDialog) ((DialogFragment) restored.getFragmentManager()
                .findFragmentByTag("OpenDialogFragment")).getDialog();
        assertTrue(chooser.isShowing());
        assertEquals(2, chooser.getListView().getAdapter().getCount());
    }

    @Test
    public void cancelInTheHttpAuthDialogCancelsTheRequest() {
        // A one-element array is used because the anonymous handler can only capture effectively
        // final locals; it records that cancel was called.
        final boolean[] cancelled = new boolean[1];
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "intranet.acme.com", "ACME");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking cancel in the SDK's auth dialog must both cancel the request and dismiss the
        // dialog.
        dialog.findViewById(com.salesforce.androidsdk.R.id.authDialogCancelButton).performClick();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertHooksAndTheCachedAppScript() throws Exception {
        // The alert text acts as a command. The prefix curpos followed by a URL records that URL
        // as the engine's current worked URL. homepage marks the web app loaded, which is cleared
        // first so the change shows. goodcrm followed by a URL loads that URL in the web view.
        chrome.onJsAlert(webView, HOME, "curpos" + HOME + "#/feed", result());
        assertEquals(HOME + "#/feed", Good4SFEngine.getCurWorkedUrl());
        main.setWebAppLoaded(false);
        chrome.onJsAlert(webView, HOME, "homepage", result());
        assertTrue(main.isWebAppLoaded());
        chrome.onJsAlert(webView, HOME, "goodcrm" + HOME + "#/sObject/001/view", result());
        assertEquals(HOME + "#/sObject/001/view", shadowOf(webView).getLastLoadedUrl());

        String script = "https://acme.my.salesforce.com/one/app.js";
        // A console message made of a script URL, then _gdsfappjs, then the script body is
        // consumed (true). The body is stored in the gd.file store under gdsfres/, with a name
        // made by Utils.md5Url from the script URL.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage(script + "_gdsfappjs" + "var app = 1;", "", 1,
                ConsoleMessage.MessageLevel.LOG)));
        FileInputStream in = new FileInputStream("gdsfres/" + Utils.md5Url(script));
        // One read into a 64-byte buffer is enough here because each body is shorter than the
        // buffer; n is the number of bytes read.
        byte[] b = new byte[64];
        int n = in.read(b);
        in.close();
        assertEquals("var app = 1;", new String(b, 0, n, "UTF-8"));

        String labels = "https://acme.my.salesforce.com/one/labels.js";
        // The é takes two bytes in UTF-8, so this body reads back intact only if it was written as
        // UTF-8.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage(labels + "_gdsfappjs" + "var label = 'Caf\u00e9';", "", 1,
                ConsoleMessage.MessageLevel.LOG)));
        in = new FileInputStream("gdsfres/" + Utils.md5Url(labels));
        n = in.read(b);
        in.close();
        assertEquals("var label = 'Caf\u00e9';", new String(b, 0, n, "UTF-8"));
    }

    @Test
    public void longClickFollowsCopyPasteAndBackAtTheStartOfHistoryAsksBeforeLeaving() {
        // The copy-paste policy turns the web view's long click off and on; each change is checked
        // after idling.
        AppPolicyManager.getInstance().setAllowCopyPaste(false);
        AppRun.idle();
        assertFalse(webView.isLongClickable());
        AppPolicyManager.getInstance().setAllowCopyPaste(true);
        AppRun.idle();
        assertTrue(webView.isLongClickable());

        // With a single history entry there is no page to go back to, so Back reaches the leave
        // prompt.
        shadowOf(webView).pushEntryToHistory(HOME);
        // Robolectric's web view has no engine to hand the key on to the view's key listener: hand it over here
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(View.class, webView, "getListenerInfo"), "mOnKeyListener");
        // Returning true means the listener consumed Back; the prompt it showed is checked next.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave the application?", shadowOf(dialog).getMessage().toString());
        // Confirming leaves the app by moving the task to the back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void aFileLinkGoesToTheSecureDownloadWhichWantsASecureAppToOpenTheFile() {
        // The download listener gets a file URL with an empty user agent, content disposition and
        // MIME type, and a length of 0. It refuses the download with a dialog instead of starting
        // it, and the message is the SDK string resource checked below.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://acme.my.salesforce.com/sfc/servlet.shepherd/version/download/068A0000001", "", "", "", 0);
        AppRun.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Will not download file", shadowOf(dialog).getTitle().toString());
        assertEquals(main.getString(com.salesforce.androidsdk.R.string.gdsf_no_gd_editor_found),
                shadowOf(dialog).getMessage().toString());
    }
}
