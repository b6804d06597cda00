/*
 * Shows or hides the ongoing split billing status bar notification by starting GDService with a
 * boolean extra, and builds that notification when asked. initialize must run before any other
 * call, because the intents and the builder both use the stored context and it starts out null.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solmetro.gd.R;
import com.solmetro.gd.service.GDService;
import com.solmetro.gd.utils.LocaleUtils;

public final class SplitBillingNotifier {

    private final static SplitBillingNotifier instance = new SplitBillingNotifier();
    private Context context;

    private SplitBillingNotifier() {
    }

    public static SplitBillingNotifier getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        // Keeps the application context instead of the given one, so the long-lived singleton does
        // not hold an activity.
        SplitBillingNotifier.getInstance().context = context.getApplicationContext();
    }

    public final void showBillingNotification() {
        Intent intent = new Intent(context, GDService.class);
        // true asks the service to show the notification; hideBillingNotification sends the same
        // extra set to false.
        intent.putExtra("gd_should_show_notification", true);
        context.startService(intent);
    }

    public final Notification buildBillingNotification() {
        String title = LocaleUtils.getString("Data usage is covered");
        String message = LocaleUtils.getString("will not be charged to your personal account");
        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.setBigContentTitle(title);
        bts.bigText(message);
        // The big-text style lets the message expand past one line, and setOngoing(true) keeps the
        // user from swiping the notification away.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.split_billing_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(bts)
                .setOngoing(true)
                .build();
    }

    public final void hideBillingNotification() {
        Intent intent = new Intent(context, GDService.class);
        intent.putExtra("gd_should_show_notification", false);
        context.startService(intent);
    }

}
