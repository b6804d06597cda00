/*
 * Checks how a push message heard by the Salesforce SDK's receiver becomes a notification,
 * depending on the container's notification policy. pushUnderPolicy writes a settings file with
 * enableNotification, starts the app, and hands the receiver one message. One test reads the
 * posted notification and follows its content intent, first with the main screen in front and then
 * with it paused; the other expects no notification when the policy is off. Each test starts from
 * a fresh process signed in to one instance.
 */
package com.solmetro.salesforce1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.runtime.GDRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Before
    public void setUp() {
        AppRun.freshProcess();
        AppRun.signIn("https://acme.my.salesforce.com");
    }

    /** Starts the app under the given notification policy, then the SDK's push receiver hears a message. */
    private NotificationManager pushUnderPolicy(boolean enableNotification) throws Exception {
        File settings = new File(AppRun.app().getFilesDir().getParentFile(), "gd-settings.json");
        // The boolean is concatenated in as the literal true or false inside the policy JSON.
        Files.write(settings.toPath(), ("{\"applicationPolicy\": {\"enableNotification\": " + enableNotification + "}}")
                .getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        AppRun.startApp(AppRun.launcherIntent());
        // The message is delivered only after the app has started, so the SDK's receiver is the
        // app's own.
        SalesforceSDKManager.getInstance().getPushNotificationReceiver().onPushMessageReceived(message());
        return (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Bundle message() {
        Bundle message = new Bundle();
        // The aps value is a JSON string, and its alert becomes the notification text checked
        // below.
        message.putString("aps", "{\"alert\": \"Jane mentioned you in Q4 pipeline\"}");
        return message;
    }

    @Test
    public void pushMessagePostsItsAlertThatOpensTheApp() throws Exception {
        NotificationManager manager = pushUnderPolicy(true);
        Notification n = shadowOf(manager).getNotification(DefaultPushNotificationHandler.ID);
        assertEquals("Jane mentioned you in Q4 pipeline", shadowOf(n).getContentText().toString());
        assertEquals(AppRun.app().getString(R.string.app_name), shadowOf(n).getContentTitle().toString());

        // Sends the pending intent; idling runs it, and nextStarted returns the activity it asked
        // for, which startApp then follows.
        n.contentIntent.send();
        AppRun.idle();
        Activity main = AppRun.startApp(AppRun.nextStarted());
        assertTrue(main instanceof SalesforceDroidGapActivity);

        // with the main screen in the background, the notification brings that screen back to front
        new Instrumentation().callActivityOnPause(main);
        SalesforceSDKManager.getInstance().getPushNotificationReceiver().onPushMessageReceived(message());
        Intent back = shadowOf(shadowOf(manager).getNotification(DefaultPushNotificationHandler.ID).contentIntent).getSavedIntent();
        assertEquals(SalesforceDroidGapActivity.class.getName(), back.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void noNotificationWhenThePolicyDisablesThem() throws Exception {
        // pushUnderPolicy(false) must leave the notification manager empty.
        assertEquals(0, shadowOf(pushUnderPolicy(false)).size());
    }
}
