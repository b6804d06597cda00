/*
 * Offers two ways to deliver messages. Instance methods post in-process notifications through a
 * LocalBroadcastManager bound to the application context; the notification string becomes the
 * intent action, and observers register by that action. Static sendStatus methods send a system
 * broadcast with action loading_progress, limited to this app's package, carrying a LoadingStatus
 * and optional extras or a page URL. initialize must run before sharedInstance, which throws
 * otherwise. sendDelay schedules an intent through AlarmManager.
 */
package com.solmetro.gdsf.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solmetro.gdsf.GDForSFGapViewClient;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Notification center for posting and receiving local notifications.
 */
public class NotificationCenter {

    /**
     * Set by initialize; each call replaces it, and neither method is synchronized.
     */
    private static NotificationCenter sharedInstance = null;

    private LocalBroadcastManager localBroadcastMgr = null;

    private NotificationCenter(Context context) {
        // Uses the application context, so the center keeps no Activity alive;
        // LocalBroadcastManager.getInstance returns one manager per process.
        localBroadcastMgr = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Shared notification center.
     *
     *
     * @return Object of notification center.
     *
     */
    public static NotificationCenter sharedInstance() {
        // Fails fast when initialize has not run yet, instead of returning null.
        if (sharedInstance == null) {
            throw new RuntimeException("NotificationCenter not initialized, wrong startup order");
        }
        return sharedInstance;
    }

    /**
     * Initialize notification center.
     *
     *
     * @param context
     *
     */
    public static void initialize(Context context) {
        sharedInstance = new NotificationCenter(context);
    }

    /**
     * Broadcasts a loading status.
     * 
     * 
     * @param status
     *            .
     */
    public static void sendStatus(GDForSFGapViewClient.LoadingStatus status) {
        // Goes through Context.sendBroadcast, not the local manager, so receivers registered with
        // addObserver do not get it; setPackage keeps delivery inside this app.
        Intent intent = new Intent("loading_progress");
		intent.setPackage(SalesforceSDKManager.getInstance().getAppContext().getPackageName());
        intent.putExtra("key_load_status", status);
        SalesforceSDKManager.getInstance().getAppContext().sendBroadcast(intent);
    }

    /**
     * Broadcasts a loading status with extras.
     * 
     * 
     * @param status
     * @param extras
     */
    public static void sendStatus(GDForSFGapViewClient.LoadingStatus status, Bundle extras) {
        Intent intent = new Intent("loading_progress");
        intent.putExtra("key_load_status", status);
        // Receivers read the status under key_load_status and the bundle under key_extra_bundle;
        // the page URL variant uses key_page_url.
        intent.putExtra("key_extra_bundle", extras);
		intent.setPackage(SalesforceSDKManager.getInstance().getAppContext().getPackageName());
        SalesforceSDKManager.getInstance().getAppContext().sendBroadcast(intent);
    }

    /**
     * Broadcasts a loading status for a page.
     * 
     * 
     * @param status
     * @param pageUrl
     */
    public static void sendStatus(GDForSFGapViewClient.LoadingStatus status, String pageUrl) {
        Intent intent = new Intent("loading_progress");
        intent.putExtra("key_load_status", status);
        intent.putExtra("key_page_url", pageUrl);
        intent.setPackage(SalesforceSDKManager.getInstance().getAppContext().getPackageName());
        SalesforceSDKManager.getInstance().getAppContext().sendBroadcast(intent);

    }

    /**
     * For posting notifications.
     *
     *
     * @param notifyMessage
     *            Notification message.
     *
     */
    public void postNotification(String notifyMessage) {
        // The message becomes the intent action, so only observers added for exactly that string
        // receive it.
        send(newIntent(notifyMessage));
    }

    /**
     * Forward Notification.
     * 
     * @param intent
     */
    public void forwardNotification(Intent intent) {
        // Sends the intent unchanged, so its action and extras must already be set.
        send(intent);
    }

    /**
     * For posting notifications with extras.
     *
     *
     * @param notifyMessage
     *            Notification message.
     * @param params
     *            Parameters.
     *
     */
    public void postNotification(String notifyMessage, Bundle params) {
        send(newIntent(notifyMessage, params));
    }

    public void postNotification(String notifyMessage, HashMap<String, String> params) {
        send(newIntent(notifyMessage, params));
    }

    private void send(Intent intent) {
        localBroadcastMgr.sendBroadcast(intent);
    }

    private Intent newIntent(String notifyMessage) {
        return new Intent(notifyMessage);
    }

    private Intent newIntent(String notifyMessage, Bundle params) {
        Intent intent = newIntent(notifyMessage);
        intent.putExtras(params);
        return intent;
    }

    private Intent newIntent(String notifyMessage, HashMap<String, String> params) {
        Intent intent = newIntent(notifyMessage);
        // A null map gives an intent with only the action; each entry becomes a string extra under
        // its key.
        if (params != null) {
            for (String key : params.keySet()) {
                intent.putExtra(key, params.get(key));
            }
        }
        return intent;
    }

    /**
     * For unregistering from receiving notifications.
     *
     *
     * @param messageReceiver
     *
     */
    public void removeObserver(BroadcastReceiver messageReceiver) {
        if (messageReceiver != null) {
            localBroadcastMgr.unregisterReceiver(messageReceiver);
        }
    }

    public void addObserver(String action, BroadcastReceiver messageReceiver) {
        // Adds one IntentFilter per call, so one receiver can be added for several actions;
        // removeObserver then unregisters it from all of them.
        localBroadcastMgr.registerReceiver(messageReceiver, new IntentFilter(action));
    }

    /**
     * Send a broadcast at a given time in the future
     * 
     * @param intent
     *            - Intent to be broadcasted
     * @param ms
     *            - Time after which the intent should be broadcasted
     */
    public void sendDelay(Intent intent, int ms) {
        // The intent is delivered later as a system broadcast, not to local observers added with
        // addObserver.
        Context context = SalesforceSDKManager.getInstance().getAppContext();

        Calendar cal = Calendar.getInstance();
        // Example: ms = 5000 sets the alarm 5 seconds after the current wall-clock time;
        // RTC_WAKEUP wakes the device to deliver it.
        cal.add(Calendar.MILLISECOND, ms);
        intent.setPackage(context.getPackageName());
        // Request code 1 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) SalesforceSDKManager.getInstance().getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), retryPIntent);
    }

}
