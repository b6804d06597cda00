/*
 * Application entry point that wires the Salesforce hybrid SDK, GD state handling, launcher
 * button, inter-app service listeners and push notifications together during onCreate. The order
 * matters: SDK and Startup initialization come first, service listeners are registered next, and
 * the static instance is published only near the end. Uncaught exceptions anywhere in the process
 * are logged and the activity is restarted rather than letting the app die.
 */
package com.solmetro.salesforce1;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.engine.GDStateHandler;
import com.solmetro.gdsf.engine.ServerListener;
import com.solmetro.gdsf.ui.SettingsActivity;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherButton;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.push.PushNotificationInterface;
import com.salesforce.androidsdk.ui.LoginActivity;
import com.salesforce.androidsdk.ui.ServerPickerActivity;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HybridGD4SFApp extends Application {
   private static final String TAG = "HybridGD4SFApp";
   private static HybridGD4SFApp mInstance = null;

   @Override
   public void onCreate() {
      super.onCreate();
      // Devices older than Jelly Bean terminate the process at once, before any SDK setup runs.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
         Log.e(TAG, "Only Android Jelly Bean and higher supported!");
         System.exit(-1);
      }

      // The hybrid SDK must be initialized before SalesforceSDKManager.getInstance() is used
      // further down for push setup.
      SalesforceSDKManager.initHybrid(this.getApplicationContext(), new KeyImpl());
      Startup.initialize(this);
      // GDStateHandler becomes the single receiver of GD authorization state changes, which
      // LaunchActivity and the push handler later query.
      GDAndroid.getInstance().setGDStateListener(GDStateHandler.sharedInstance());
      List<Class> includedActivities = new ArrayList<>();
      includedActivities.add(SalesforceDroidGapActivity.class);
      includedActivities.add(LoginActivity.class);
      includedActivities.add(ServerPickerActivity.class);
      // The launcher button is shown only on these three activities because Inclusive targeting
      // lists the activities to include.
      LauncherButton.initForApplication(this, includedActivities, LauncherButton.ActivitiesTargetingMethod.Inclusive);
      // This handler replaces the default crash behavior for all threads: the exception is logged
      // and the activity restarted, so the system crash dialog is not reached through this path.
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread thread, Throwable ex) {
            com.solmetro.gdsf.logging.Log.e(TAG, ex);
            Utils.restartActivity();
         }
      });

      // A GDServiceException from any of these registrations is logged and startup continues, so
      // later steps such as push setup still run even if a listener was not registered.
      try {
         GDServiceClient.setServiceClientListener(new ClientListener());
         ServerListener serverListener = new ServerListener();
         GDService.setServiceListener(serverListener);
         HostingApp.getInstance().setServiceListener(serverListener);
         // The launcher's settings command opens SettingsActivity; NEW_TASK is required because
         // the start comes from the Application context, not an activity.
         HostingApp.getInstance().setOnCommandCallback(new HostingApp.LauncherCommandCallback() {
            @Override
            public void onSettingsCommand() {
               Utils.startActivity(HybridGD4SFApp.this, new Intent(HybridGD4SFApp.this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
         });
      } catch (GDServiceException e) {
         com.solmetro.gdsf.logging.Log.e(TAG, e.getMessage());
      }

      PushNotificationInterface pnInterface = new DefaultPushNotificationHandler(this, R.drawable.sf1_good);
      SalesforceSDKManager.getInstance().setPushNotificationReceiver(pnInterface);
      // Set only after all setup above, so getInstance throws until onCreate has reached this
      // point.
      mInstance = this;
      Utils.logDeviceInfo();
      Utils.releaseAndRemoveDirectory();
   }

   /**
    * Throws ExceptionInInitializerError rather than returning null when called before onCreate has
    * set the instance.
    */
   public static HybridGD4SFApp getInstance() {
      if (mInstance == null) {
         throw new ExceptionInInitializerError();
      } else {
         return mInstance;
      }
   }

   private void preventFileAccess(String dir, String fileName) {
      String filesDir = this.getApplicationContext().getFilesDir().getParent();
      File appDir = new File(filesDir + "/" + dir);
      if (appDir.exists()) {
         com.solmetro.gdsf.logging.Log.w("preventFileAccess", "file is already exist");
      } else {
         appDir.mkdir();
      }

      if (appDir.exists() && appDir.isDirectory()) {
         File newFile = new File(appDir.getAbsolutePath() + "/" + fileName);
         try {
            if (!newFile.exists()) {
               if (!newFile.createNewFile()) {
                  com.solmetro.gdsf.logging.Log.w("preventFileAccess", "Create file failed");
               }
            }

            newFile.setReadOnly();
            String str = "123";
            // Writing to a read-only file is expected to fail
            FileOutputStream fout = new FileOutputStream(newFile);
            fout.write(str.getBytes());
            com.solmetro.gdsf.logging.Log.i("preventFileAccess", "Failed");
            fout.close();
         } catch (FileNotFoundException e) {
            com.solmetro.gdsf.logging.Log.i("preventFileAccess", "OK");
         } catch (IOException e) {
            com.solmetro.gdsf.logging.Log.i("preventFileAccess", "OK");
         }
      }
   }
}
