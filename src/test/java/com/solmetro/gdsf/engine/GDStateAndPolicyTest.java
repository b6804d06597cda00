/*
 * Tests how container state changes and settings reloads spread through the app. setUp resets the
 * process and writes a JSON settings file, with an applicationPolicy and an applicationConfig
 * section, into the app's data directory, then points GDRuntime at it. Tests either lock,
 * authorize or wipe through GDRuntime, or rewrite the file and call reloadSettings. They then
 * check Good4SFEngine, HostingApp, AppPolicyManager, the listeners and the main screen. Broadcast
 * observers and the event bus listener both append names to the shared heard list, whose order the
 * first test checks.
 */
package com.solmetro.gdsf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gdsf.security.AppPolicyManager;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.HostingApp;
import com.solmetro.salesforce1.AppRun;
import com.solmetro.salesforce1.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDStateAndPolicyTest {

    /**
     * Names seen by the observers, in order of arrival; JUnit makes a new test instance for each
     * test, so the list starts empty every time.
     */
    private final List<String> heard = new ArrayList<String>();
    private File settings;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        // Placed in the parent of the files directory, which is the app's data directory.
        settings = new File(AppRun.app().getFilesDir().getParentFile(), "gd-settings.json");
        // Initial values that the second test checks: one allowed domain, the Sandbox login host,
        // notifications off and copy-paste off.
        writeSettings("\"allowDomains\": \"https://partner.example.org\", \"loginHost\": \"Sandbox\", "
                + "\"enableNotification\": false", "\"copyPasteOn\": false");
        GDRuntime.getInstance().setSettingsFile(settings);
    }

    /**
     * Wraps the two raw JSON member lists in their sections and overwrites the file; callers must
     * pass well-formed members, because nothing here validates them.
     */
    private void writeSettings(String policy, String config) throws Exception {
        Files.write(settings.toPath(), ("{\"applicationPolicy\": {" + policy + "}, \"applicationConfig\": {" + config
                + "}}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps only the action of each broadcast it receives.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };

    @Test
    public void authorizedLockedAndWipedReachTheirBroadcasts() throws Exception {
        AppRun.startApp(AppRun.launcherIntent());
        // Observers for all three states are added through NotificationCenter before any state
        // change, so heard records every transition.
        for (String action : new String[] {GDStateHandler.GD_AUTHORIZED, GDStateHandler.GD_NOT_AUTHORIZED_TEMPORARY,
                GDStateHandler.GD_NOT_AUTHORIZED_PERMANENT}) {
            NotificationCenter.sharedInstance().addObserver(action, recorder);
        }
        // Lock, authorize and wipe each update both the engine's flag and the hosting app's flag.
        GDRuntime.getInstance().lock();
        AppRun.idle();
        assertFalse(Good4SFEngine.isAuthorized);
        assertFalse(HostingApp.getInstance().isAuthorized());
        GDRuntime.getInstance().authorize();
        AppRun.idle();
        assertTrue(Good4SFEngine.isAuthorized);
        assertTrue(HostingApp.getInstance().isAuthorized());
        GDRuntime.getInstance().wipe();
        AppRun.idle();
        // A wipe leaves the state handler at the permanent not-authorized status.
        assertEquals(GDStateHandler.GDStatus.GD_NOT_AUTHORIZED_PERMANENT, GDStateHandler.sharedInstance().getGdStatus());
        assertFalse(Good4SFEngine.isAuthorized);
        assertFalse(HostingApp.getInstance().isAuthorized());
        // a wiped container opens no main screen
        assertTrue(AppRun.startApp(AppRun.launcherIntent()) instanceof LaunchActivity);
        // The list shows the string values of the three actions in the order that lock, authorize
        // and wipe caused them.
        assertEquals("[gd_not_authorized_temporary, gd_authorized, gd_not_authorized_permanent]", heard.toString());
    }

    @Test
    public void policyAndConfigUpdatesChangeWhitelistLoginServerCopyPasteAndNotifications() throws Exception {
        // The main screen is needed for the web view check near the end.
        AppRun.signIn("https://acme.my.salesforce.com");
        SalesforceDroidGapActivity main = (SalesforceDroidGapActivity) AppRun.startApp(AppRun.launcherIntent());
        AppPolicyManager policy = AppPolicyManager.getInstance();
        assertTrue(policy.isWhitelisted("https://partner.example.org/page"));
        assertFalse(policy.isWhitelisted("https://other.example.org/"));
        // Sandbox maps to the test login host. isEnableNotification returns an int: -1 while
        // notifications are off and 1 once they are on.
        assertEquals("https://test.salesforce.com", policy.getLoginHost());
        assertEquals(-1, policy.isEnableNotification());
        assertFalse(policy.isAllowCopyPaste());
        // Registered for both update events to prove that a reload raises each of them; it is
        // unregistered before the checks so nothing later adds to heard.
        EventBus.EventListener<Object> launcher = new EventBus.EventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                heard.add(((EventBus.Event) event).getName());
            }
        };
        EventBus.register(launcher, EventBus.Event.class, "gd_policy_update");
        EventBus.register(launcher, EventBus.Event.class, "gd_config_update");

        writeSettings("\"allowDomains\": \"https://other.example.org\", \"loginHost\": \"Production\", "
                + "\"enableNotification\": true", "\"copyPasteOn\": true");
        // The rewrite swaps the allowed domain, moves to Production and turns notifications and
        // copy-paste on; reloadSettings applies it.
        GDRuntime.getInstance().reloadSettings();
        AppRun.idle();
        EventBus.unregister(launcher);
        assertTrue(heard.contains("gd_policy_update") && heard.contains("gd_config_update"));
        assertTrue(policy.isWhitelisted("https://other.example.org/"));
        assertEquals(1, policy.isEnableNotification());
        assertTrue(policy.isAllowCopyPaste());
        assertTrue(((WebView) main.findViewById(100)).isLongClickable());

        // the login server changed: the alarm set for it logs the user out
        assertEquals("https://login.salesforce.com", policy.getLoginHost());
        AlarmManager alarms = (AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE);
        // Robolectric does not fire alarms by itself, so the next scheduled alarm's PendingIntent
        // is sent by hand.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppRun.idle();
        // The logout shows the login-server-change toast, clears the current user and finishes the
        // main screen.
        assertEquals(main.getString(com.salesforce.androidsdk.R.string.gdsf_login_server_change),
                ShadowToast.getTextOfLatestToast());
        assertNull(UserAccountManager.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }
}
