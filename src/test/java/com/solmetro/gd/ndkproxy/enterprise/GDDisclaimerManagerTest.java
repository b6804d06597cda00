/*
 * Drives a full app start through AppRun with a disclaimer in the settings. It checks that the
 * disclaimer screen shows the text for the default locale, and that accepting it moves the app on.
 * It then checks that a later lock and authorize opens nothing. Last, it swaps in a disclaimer
 * with a new id and no entry for the locale's language, and checks that the English text is
 * chosen. tearDown restores the US locale because the test changes the default process-wide.
 */
package com.solmetro.gd.ndkproxy.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.R;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gd.utils.ReflectionUtils;
import com.solmetro.salesforce1.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDDisclaimerManagerTest {

    @After
    public void tearDown() {
        // Locale.setDefault is global to the JVM, so without this the German locale would carry
        // into later tests in the same run.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void disclaimerShowsAtStartInTheUsersLanguageUntilAccepted() throws Exception {
        AppRun.freshProcess();
        File settings = File.createTempFile("gd-settings", ".json");
        Files.write(settings.toPath(), ("{\"disclaimer\": {\"id\": 7, \"message\": \"<disclaimer>"
                + "<dtext lang='en' value='Company data only.'/><dtext lang='de' value='Nur Firmendaten.'/>"
                + "</disclaimer>\"}}").getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        // With a German default locale, the 'de' entry is the one expected on screen rather than
        // the 'en' one listed first.
        Locale.setDefault(Locale.GERMANY);
        AppRun.signIn("https://acme.my.salesforce.com");

        // the runtime opens the disclaimer as the container is authorized: the last screen the start opens, on top
        AppRun.start(AppRun.launcherIntent());
        // The launcher start opens another screen, and starting that intent gives the disclaimer
        // activity.
        Activity screen = AppRun.start(AppRun.nextStarted());
        assertTrue(screen instanceof GDInternalActivity);
        WebView text = (WebView) screen.findViewById(R.id.gd_disclaimer_web_view);
        // The web view's last loadDataWithBaseURL call shows exactly which text was put on screen.
        assertEquals("Nur Firmendaten.", shadowOf(text).getLastLoadDataWithBaseURL().data);
        AppRun.screenshot(screen, "gd_disclaimer");
        screen.findViewById(R.id.gd_accept_button).performClick();
        AppRun.idle();
        assertTrue(screen.isFinishing());
        assertFalse(GDDisclaimerManager.getInstance().shouldShowDisclaimer());
        // Once accepted, the disclaimer screen finishes and the next started activity is the app's
        // hybrid web activity.
        assertEquals(SalesforceDroidGapActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        // accepted, it is not due any more: the next authorization opens no screen
        GDRuntime.getInstance().lock();
        GDRuntime.getInstance().authorize();
        AppRun.idle();
        assertNull(AppRun.nextStarted());

        // a new disclaimer without the user's language: the English text
        Files.write(settings.toPath(), ("{\"disclaimer\": {\"id\": 8, \"message\": \"<disclaimer>"
                + "<dtext lang='fr' value='Donnees internes.'/><dtext lang='en' value='Internal data.'/>"
                + "</disclaimer>\"}}").getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        // Nulling the singleton makes getInstance build a new manager from the new settings. With
        // id 8 after the accepted 7, that manager reports the disclaimer as due.
        ReflectionUtils.setField(GDDisclaimerManager.class, null, "instance", null);
        assertTrue(GDDisclaimerManager.getInstance().shouldShowDisclaimer());
        // There is no 'de' entry, and the English text is returned even though 'fr' comes first.
        assertEquals("Internal data.", GDDisclaimerManager.getInstance().getLocalizedDisclaimer());
    }
}
