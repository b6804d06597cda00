/*
 * Starts the launch intent of the app's package from the launchpad activity, then closes that
 * activity.
 */
package com.solmetro.launcher.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.solmetro.launcher.R;
import com.solmetro.launcher.utils.Logger;

/**
 * Opens a GD application from the launchpad.
 */
public class AppLauncher extends LaunchTarget {

    public AppLauncher(AppInfo info) {
        super(info.getIcon(), info.getLabel(), info.getPackageName(), info.getLaunchActivity());
    }

    @Override
    public void launch(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // When the target is the app that hosts the launchpad, closing the launchpad is enough to
        // return to it.
        if (activity.getPackageName().equals(packageName)) {
            // the hosting application is already in front
            activity.finish();
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.error(AppLauncher.class, "LAUNCHER_LIB", "No launch intent for " + packageName);
            // The toast shows the failure text followed directly by the label and a period.
            Toast.makeText(activity, activity.getString(R.string.launchpad_failed_to_launch) + label + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.info(AppLauncher.class, "LAUNCHER_LIB", "Launching " + packageName);
        activity.startActivity(intent);
        // The launchpad finishes only after the start call, and only when an intent was found.
        activity.finish();
    }
}
