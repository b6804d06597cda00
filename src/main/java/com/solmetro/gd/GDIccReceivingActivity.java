package com.solmetro.gd;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the ICC intents other GD applications send to this one and hands them to the ICC controller.
 */
public class GDIccReceivingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
