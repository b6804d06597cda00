package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.ArrayList;

/**
 * Takes in ICC intents and hands them to the ICC controller, then finishes. Intents that arrive before the controller
 * is registered are handed on at its registration.
 */
public class IccActivity extends Activity {
    private static IccController controller;
    private static final ArrayList<Intent> pending = new ArrayList<Intent>();

    public static void registerController(IccController iccController) {
        synchronized (pending) {
            controller = iccController;
            for (Intent intent : pending) {
                controller.onReceivedIntent(intent, false, null);
            }
            pending.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        synchronized (pending) {
            if (controller != null) {
                controller.onReceivedIntent(intent, false, getCallingActivity());
            } else {
                GTLog.log(14, "IccActivity", "onCreate() ICC not started yet, keeping the intent");
                pending.add(intent);
            }
        }
        finish();
    }
}
