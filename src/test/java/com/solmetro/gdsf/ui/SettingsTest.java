/*
 * Tests the settings screen that the launcher's Settings command opens. Each test clicks list
 * entries by their title resource and checks the screen, dialog, alarm, HTTP upload or state
 * change that follows. setUp starts the app from its launcher intent, runs the command callback,
 * and opens the activity it started. Dialog texts are read from the most recent alert dialog
 * Robolectric recorded, so each check must come right after the click that opened its dialog.
 * Later steps in a test depend on settings left by earlier ones, such as the runtime settings file
 * and the signed-in user.
 */
package com.solmetro.gdsf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gd.utils.ComponentHolder;
import com.sun.net.httpserver.HttpServer;
import com.solmetro.launcher.HostingApp;
import com.solmetro.salesforce1.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private Activity settings;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        AppRun.startApp(AppRun.launcherIntent());
        // the launchpad's Settings command opens the app's settings
        HostingApp.getInstance().dispatchCommandCallback();
        // Runs the posted work of the command before the started intent is read.
        AppRun.idle();
        Intent intent = AppRun.nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Starting the recorded intent creates the settings activity whose list every test clicks.
        settings = AppRun.start(intent);
        list = (ListView) settings.findViewById(R.id.settings_list);
    }

    private void click(int titleResource) {
        // A linear search by title resource, so the tests do not depend on where an item sits in
        // the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingListItem) list.getAdapter().getItem(i)).getTitleResource() == titleResource) {
                // getView builds a fresh row for the click, and both the position and the id
                // passed are i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // An item missing from the adapter fails the test, naming the resource id.
        throw new AssertionError("no setting " + titleResource);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionsAndLicenceItsText() throws Exception {
        AppRun.screenshot(settings, "settings");
        click(R.string.gdsf_settings_about);
        Activity about = AppRun.start(AppRun.nextStarted());
        assertEquals("Salesforce1 1.8.0 (build 1012)", text(about, R.id.product_version));
        assertEquals("Good Dynamics " + GDAndroid.getVersion(), text(about, R.id.gd_version));
        assertEquals("Launcher " + HostingApp.getInstance().getVersion(), text(about, R.id.launcherlib_version));
        int[] at = new int[2];
        about.findViewById(R.id.product_version).getLocationInWindow(at);
        // The version text's window y coordinate must be at least the action bar's height, so the
        // text is not drawn under the bar.
        assertTrue("below the action bar", at[1] >= about.getActionBar().getHeight());
        AppRun.screenshot(about, "about");

        click(R.string.settings_license);
        Activity licence = AppRun.start(AppRun.nextStarted());
        assertTrue(licence instanceof LicenseActivity);
        AppRun.screenshot(licence, "licence");
    }

    @Test
    public void reloadIsRefusedOfflineAndMoreThanOnceAMinute() {
        // reloadTime is static; setting it to 0 clears any reload recorded earlier, so only this
        // test's reloads count toward the one-minute limit.
        SalesforceDroidGapActivity.reloadTime = 0;
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the reload is refused with the offline message.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.string.gdsf_refresh_page);
        assertEquals(settings.getString(R.string.gdsf_offline_detail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Online, the reload finishes settings and schedules an alarm whose pending intent carries
        // RELOAD_COMMAND.
        click(R.string.gdsf_refresh_page);
        assertTrue(settings.isFinishing());
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // Reads the intent saved inside the PendingIntent of the next scheduled alarm.
        assertEquals(SettingsActivity.RELOAD_COMMAND,
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

        // A second reload right after the first falls within the minute and is refused with its
        // own message.
        click(R.string.gdsf_refresh_page);
        assertEquals(settings.getString(R.string.gdsf_not_allow_load_detail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private String alert() {
        // Fails if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendLogsClearCacheChangePasswordAndLogout() throws Exception {
        // Holds the single upload's X-GD-User header.
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-GD-User"));
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            java.io.File gdSettings = java.io.File.createTempFile("gdsettings", ".json");
            // The settings file sets the user id, turns passwords off, and points log upload at
            // the local server.
            Files.write(gdSettings.toPath(), ("{\"userId\":\"jane\",\"passwordEnabled\":false,\"logUploadUrl\":"
                    + "\"http://127.0.0.1:" + server.getAddress().getPort() + "/logs\"}").getBytes("UTF-8"));
            GDRuntime.getInstance().setSettingsFile(gdSettings);
            click(R.string.gdsf_send_log);
            // The upload carried the user id from the settings file in its header.
            assertEquals("jane", received.poll(10, TimeUnit.SECONDS));
            assertEquals(settings.getString(R.string.gdsf_settings_about_support_message), alert());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }

        // File and FileOutputStream here are the com.solmetro.gd.file classes, not java.io, so the
        // cache file is made through that package's file API; java.io.File is always written out
        // in full.
        new File("gdsfres").mkdir();
        FileOutputStream out = new FileOutputStream("gdsfres/abc");
        out.write(1);
        out.close();
        assertTrue(new File("gdsfres/abc").exists());
        click(R.string.settings_clear_cache);
        assertEquals(settings.getString(R.string.gdsf_clearcache_detail), alert());
        // Clearing waits for confirmation: the positive button starts it, and idle lets it finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(new File("gdsfres/abc").exists());

        // the enterprise does not let the user set a password
        click(R.string.settings_change_password);
        // The settings file from the log step still has passwordEnabled false, so the change is
        // refused with an alert.
        assertEquals(settings.getString(R.string.settings_change_password_failed_alert), alert());
        // it does: the change password screen opens through the UI state, and Back closes it
        java.io.File withPassword = java.io.File.createTempFile("gdsettings", ".json");
        Files.write(withPassword.toPath(), "{\"passwordEnabled\":true}".getBytes("UTF-8"));
        // A new settings file with passwordEnabled true replaces it, and the same click now opens
        // the change-password screen.
        GDRuntime.getInstance().setSettingsFile(withPassword);
        click(R.string.settings_change_password);
        AppRun.idle();
        Activity screen = AppRun.start(AppRun.nextStarted());
        assertTrue(screen instanceof GDInternalActivity);
        // While the screen is open, the UI state manager's current view is the change-password
        // screen.
        assertEquals(ComponentHolder.ScreenType.UI_SCREEN_CHANGE_PASSWORD,
                ((ComponentHolder.ComponentState) UIStateManager.getInstance().currentView()).screen);
        // Back finishes the screen and leaves no current view.
        screen.onBackPressed();
        AppRun.idle();
        assertTrue(screen.isFinishing());
        assertNull(UIStateManager.getInstance().currentView());

        // Logout needs a signed-in user; afterwards there is none, settings finishes, and the
        // hybrid main activity is started.
        AppRun.signIn("https://acme.my.salesforce.com");
        click(R.string.settings_logout);
        assertNull(UserAccountManager.getInstance().getCurrentUser());
        assertTrue(settings.isFinishing());
        assertEquals(SalesforceDroidGapActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }
}
