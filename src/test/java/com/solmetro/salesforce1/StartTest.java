/*
 * Checks the app's start-up: the Application class and the listeners it installs, LaunchActivity
 * holding back the main screen's intent until the container authorizes and then passing its extras
 * on, the SDK storage key changing when the container is wiped, and the uncaught-exception handler
 * scheduling LaunchActivity and ending the process. setUp runs freshProcess before every test.
 */
package com.solmetro.salesforce1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.engine.ServerListener;
import com.solmetro.launcher.HostingApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() {
        AppRun.freshProcess();
    }

    @Test
    public void launcherIntentAuthorizesTheContainerThenOpensTheMainScreen() throws Exception {
        assertTrue(AppRun.app() instanceof HybridGD4SFApp);
        assertTrue(HostingApp.getInstance().getServiceListener() instanceof ServerListener);
        assertTrue(SalesforceSDKManager.getInstance().getPushNotificationReceiver() instanceof DefaultPushNotificationHandler);

        // The extra is expected unchanged on the main screen's intent in both starts below.
        Intent launch = AppRun.launcherIntent().putExtra("failingUrl", "https://acme.my.salesforce.com/one/one.app#/home");
        // the container authorizes as the launcher starts; until then the main screen's intent is parked
        Robolectric.buildActivity(LaunchActivity.class, launch).create().start().resume();
        assertFalse(Good4SFEngine.isAuthorized);
        assertNull(AppRun.nextStarted());
        // Running the looper lets authorization finish and releases the held intent.
        AppRun.idle();

        assertTrue(Good4SFEngine.isAuthorized);
        Intent started = AppRun.nextStarted();
        assertEquals(SalesforceDroidGapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://acme.my.salesforce.com/one/one.app#/home", started.getStringExtra("failingUrl"));

        // authorized now: resuming the launcher opens the main screen at once, with the extras it was given
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        started = AppRun.nextStarted();
        assertEquals(SalesforceDroidGapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://acme.my.salesforce.com/one/one.app#/home", started.getStringExtra("failingUrl"));
        // Only one start was asked for, so nothing else is queued.
        assertNull(AppRun.nextStarted());
        // Written to target/screens/start.png.
        AppRun.screenshot(AppRun.startApp(AppRun.launcherIntent()), "start");
    }

    @Test
    public void theSdksStorageKeyBelongsToTheContainer() {
        String key = new KeyImpl().getKey("passcode");
        // The same label gives the same key on repeated calls.
        assertEquals(key, new KeyImpl().getKey("passcode"));
        // a wiped container has a new key of its own: the old key no longer comes out
        GDRuntime.getInstance().wipe();
        assertNotEquals(key, new KeyImpl().getKey("passcode"));
    }

    @Test
    public void uncaughtExceptionSchedulesTheLaunchActivityAndEndsTheProcess() {
        // Saved so the finally block can put it back for the tests that follow.
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception, so the JVM keeps running and the message
                // carries the exit status.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
            // Reached only if the handler returned without calling exit.
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(saved);
        }
        AlarmManager alarms = (AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the next scheduled alarm must resolve to LaunchActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(),
                AppRun.app().getPackageManager().resolveActivity(restart, 0).activityInfo.name);
    }
}
