/*
 * A started, unbound service that either enters the foreground with the split billing notification
 * or leaves the foreground. Which one it does depends on a boolean extra of the start intent.
 */
package com.solmetro.gd.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solmetro.gd.ui.splitbilling.SplitBillingNotifier;

/** Keeps the split billing icon in the status bar while data usage is covered. */
public class GDService extends Service
{
  private static final int BILLING_NOTIFICATION_ID = 1;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent, or one without the extra, leaves the foreground state as it is.
    if (intent != null && intent.hasExtra("gd_should_show_notification"))
    {
      if (intent.getBooleanExtra("gd_should_show_notification", false)) {
        // The same id is used on every start, so a repeated start updates the one notification
        // instead of adding another.
        startForeground(BILLING_NOTIFICATION_ID, SplitBillingNotifier.getInstance().buildBillingNotification());
      } else {
        // true also removes the notification it showed.
        stopForeground(true);
      }
    }
    // START_NOT_STICKY: if the system kills the service, it is not recreated until it is started
    // again.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding returns null, so the service can only be started.
    return null;
  }
}
