/*
 * Entry activity that forwards its launch intent's extras and data to SalesforceDroidGapActivity.
 * It starts that activity at once when already authorized; otherwise it hands the intent to
 * GDStateHandler to be started after authorization. GD registration happens in onCreate, so
 * forwarding runs on every resume afterwards.
 */
package com.solmetro.salesforce1;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.engine.GDStateHandler;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;

public class LaunchActivity extends Activity {
   private boolean isAuthorizedCalled;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      if (intent != null) {
         // The LoggedOut extra defaults to 0 when absent and is only logged.
         Log.i("LaunchActivity", "From logged out?" + intent.getIntExtra("LoggedOut", 0));
      }

      Utils.releaseAndRemoveDirectory();
      GDAndroid.getInstance().activityInit(this);
      this.isAuthorizedCalled = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
      Log.i("LaunchActivity.onResume", "onResume()");
      Intent intent = new Intent(this, SalesforceDroidGapActivity.class);
      // CLEAR_TOP with SINGLE_TOP reuses an existing main activity instead of stacking a new copy.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (this.getIntent().getExtras() != null) {
         intent.putExtras(this.getIntent().getExtras());
      }

      Uri data = this.getIntent().getData();
      if (data != null) {
         intent.setData(data);
      }

      // When not yet authorized, the intent is stored together with this activity so it can be
      // started later, after authorization.
      if (Good4SFEngine.isAuthorized) {
         Log.i(this, "startActivity with intent:" + intent.toString());
         Utils.startActivity(this, intent);
      } else {
         Log.i(this, "save intent:" + intent.toString());
         GDStateHandler.sharedInstance().setUILaunchIntent(intent, this);
      }

      this.isAuthorizedCalled = true;
   }

   private void startMainActivity() {
      try {
         Intent i = new Intent(this, SalesforceDroidGapActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         this.startActivity(i);
         this.finish();
      } catch (ActivityNotFoundException e) {
         e.printStackTrace();
      }
   }
}
