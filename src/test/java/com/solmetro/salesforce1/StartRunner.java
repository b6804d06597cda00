package com.solmetro.salesforce1;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as the device does it (run: mvn -B -q test -Dtest=StartRunner): the Application from the
 * manifest, the MAIN/LAUNCHER intent, the looper run until idle, then each screen the app opens in turn. It prints
 * the activity in front and writes a PNG of each screen to target/screens/. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + AppRun.app().getClass().getName());
        Intent intent = AppRun.launcherIntent();
        // At most six screens, stopping early once a screen starts nothing; n numbers the PNGs, as
        // in "1-LaunchActivity".
        for (int n = 1; intent != null && n <= 6; n++) {
            Activity activity = AppRun.start(intent);
            System.out.println("In front: " + activity.getClass().getName());
            AppRun.screenshot(activity, n + "-" + activity.getClass().getSimpleName());
            intent = AppRun.nextStarted();
        }
    }
}
