/*
 * Base activity that registers itself with GDAndroid as soon as it is created.
 */
package com.solmetro.salesforce1;

import android.app.Activity;
import android.os.Bundle;

import com.solmetro.gd.GDAndroid;

public abstract class GDActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstance) {
      super.onCreate(savedInstance);
      GDAndroid.getInstance().activityInit(this);
   }
}
