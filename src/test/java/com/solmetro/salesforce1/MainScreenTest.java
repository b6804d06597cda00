/*
 * Checks the main screen the launcher leads to once a user is signed in: a
 * SalesforceDroidGapActivity whose web view has the app's web view client and chrome client and
 * has loaded the instance's one.app page. It also checks that a dialog fragment set without a
 * title shows on that screen. setUp runs freshProcess before every test.
 */
package com.solmetro.salesforce1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gdsf.GDForSFGapViewClient;
import com.solmetro.gdsf.ui.GdsfDroidGapActivityHelper;
import com.solmetro.gdsf.ui.fragment.GenericDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Before
    public void setUp() {
        AppRun.freshProcess();
    }

    @Test
    public void mainScreenSetsTheAppsClientsAndLoadsTheSalesforce1HomePage() throws Exception {
        AppRun.signIn("https://acme.my.salesforce.com");
        Activity main = AppRun.startApp(AppRun.launcherIntent());

        assertTrue(main instanceof SalesforceDroidGapActivity);
        WebView webView = (WebView) main.findViewById(100);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof GDForSFGapViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof GdsfDroidGapActivityHelper.JsHandleChromClient);
        // The expected address is the signed-in instance URL followed by /one/one.app.
        assertEquals("https://acme.my.salesforce.com/one/one.app", shadowOf(webView).getLastLoadedUrl());
        // Written to target/screens/main.png.
        AppRun.screenshot(main, "main");
    }

    @Test
    public void aDialogWithoutATitleOpensOnTheMainScreen() throws Exception {
        AppRun.signIn("https://acme.my.salesforce.com");
        SalesforceDroidGapActivity main = (SalesforceDroidGapActivity) AppRun.startApp(AppRun.launcherIntent());
        GenericDialogFragment dialog = new GenericDialogFragment();
        // Only a message and an OK button are set; no title.
        dialog.setMessage(R.string.gdsf_not_allow_load_detail);
        dialog.setOk(R.string.gdsf_ok);
        main.openDialogFragment(dialog, "notice");
        // Running the looper lets the fragment's pending work run, so the dialog exists before it
        // is checked.
        AppRun.idle();
        assertTrue(dialog.getDialog().isShowing());
    }
}
