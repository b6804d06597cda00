/*
 * Turns an incoming push message into a single system notification, once notifications are not
 * disabled by policy and either the GD state is still unknown or the current Salesforce user is
 * valid. The tap target depends on whether the main activity is paused. The text comes from the
 * "alert" field of the "aps" JSON when present, otherwise from the whole bundle.
 */
package com.solmetro.salesforce1;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.solmetro.gdsf.engine.GDStateHandler;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.security.AppPolicyManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.push.PushNotificationInterface;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPushNotificationHandler implements PushNotificationInterface {
   /**
    * Fixed notification ID, so each new push replaces the previous notification instead of
    * stacking.
    */
   public static final int ID = 12345;
   private static final String TAG = "DefaultPushNotificationHandler";
   private Context _ctx;
   private int _icon;

   /**
    * Lets the SDK swap the context used to build and post notifications after construction.
    */
   @Override
   public void set_ctx(Context ctx) {
      this._ctx = ctx;
   }

   public DefaultPushNotificationHandler(Context ctx, int icon) {
      this._ctx = ctx;
      this._icon = icon;
   }

   @Override
   public void onPushMessageReceived(Bundle message) {
      Log.i(TAG, "onRawMessageReceived.");
      // A policy value of -1 suppresses the notification entirely; every other value lets it
      // through.
      if (AppPolicyManager.getInstance().isEnableNotification() != -1) {
         Log.i(TAG, "GD status:" + GDStateHandler.sharedInstance().getGdStatus());
         // Posting is allowed before GD has reported a state, or once GD is known and the current
         // Salesforce user account is valid.
         if (GDStateHandler.GDStatus.GD_STATUS_UNKNOWN == GDStateHandler.sharedInstance().getGdStatus()
            || SalesforceSDKManager.getInstance().getUserAccountManager().isValidUserAccount(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser())) {
            Intent notificationIntent;
            // When the main activity is paused, the intent reopens that existing instance by
            // clearing activities above it and reusing it. Otherwise a broadcast-style action
            // string is used as the launch intent.
            if (Good4SFEngine.ActivityStatus.PAUSED == Good4SFEngine.getMainActivityStatus()) {
               notificationIntent = new Intent(this._ctx, SalesforceDroidGapActivity.class);
               notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
               notificationIntent = new Intent("com.solmetro.salesforce1.launch");
            }

            String notificationmsg = null;
            Log.d(TAG, "onPushMessageReceived:" + Log.obfuscateFileName(message.toString()));

            try {
               // Bundle.getString returns null when "aps" is absent, leaving the text to the
               // fallback below. A malformed JSON string or a missing "alert" key throws
               // JSONException, which is logged and also ends in the fallback.
               String apsJson = message.getString("aps");
               if (apsJson != null) {
                  notificationmsg = new JSONObject(apsJson).getString("alert");
               }
            } catch (JSONException e) {
               Log.e(TAG, e.getMessage());
            }

            // Request code 0 and flags 0 mean a later notification reuses the same matching
            // PendingIntent.
            PendingIntent intent = PendingIntent.getActivity(this._ctx, 0, notificationIntent, 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this._ctx)
               .setSmallIcon(this._icon)
               .setContentTitle(this._ctx.getString(R.string.app_name))
               .setContentIntent(intent)
               .setPriority(5);
            // For example, a bundle without "aps" shows its own toString() as the notification
            // text.
            if (notificationmsg == null) {
               notificationmsg = message.toString();
            }

            mBuilder = mBuilder.setContentText(notificationmsg).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            NotificationManager mNotificationManager = (NotificationManager)this._ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(ID, mBuilder.build());
         }
      }
   }

   @Override
   public int getNotificationID() {
      return ID;
   }
}
