package com.solmetro.salesforce1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Runs the app's screens in Robolectric as the device would: activities resolved from intents, the main looper run. */
final class AppRun {

    static final File SCREENS = new File("target/screens");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that starts the app from the home screen (MAIN/LAUNCHER). */
    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity the intent resolves to (created, started, resumed) and runs the looper until idle. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity the app asked to start, or null. */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Writes the activity's window, and the dialog in front of it if one shows, to target/screens/name.png. */
    static void screenshot(Activity activity, String name) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View back = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(back.getWidth(), 1), Math.max(back.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        back.draw(canvas);
        if (view != back) {
            canvas.translate((back.getWidth() - view.getWidth()) / 2f, (back.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        SCREENS.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private AppRun() {
    }
}
