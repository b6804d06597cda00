package com.solmetro.salesforce1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.solmetro.gdsf.security.AppPolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushAlertPostsANotificationThatOpensTheAppUnlessThePolicyDisablesNotifications() throws Exception {
        AppRun.freshProcess();
        AppRun.signIn("https://acme.my.salesforce.com");
        AppRun.startApp(AppRun.launcherIntent());
        NotificationManager notifications = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle message = new Bundle();
        message.putString("aps", "{\"alert\": \"Quarterly review moved to 3 pm\"}");

        AppPolicyManager.getInstance().setEnableNotification(1);
        SalesforceSDKManager.getInstance().getPushNotificationReceiver().onPushMessageReceived(message);
        Notification posted = shadowOf(notifications).getNotification(DefaultPushNotificationHandler.ID);
        assertEquals("Quarterly review moved to 3 pm", shadowOf(posted).getContentText().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(),
                AppRun.app().getPackageManager().resolveActivity(open, 0).activityInfo.name);

        notifications.cancelAll();
        AppPolicyManager.getInstance().setEnableNotification(-1);
        SalesforceSDKManager.getInstance().getPushNotificationReceiver().onPushMessageReceived(message);
        assertNull(shadowOf(notifications).getNotification(DefaultPushNotificationHandler.ID));
    }
}
