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

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gdsf.engine.Good4SFEngine;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Runs the app's screens in Robolectric as the device would: activities resolved from intents, the main looper run. */
public final class AppRun {

    /**
     * Every Cordova web view started here, kept so that freshProcess can end their load timeouts
     * before the next test.
     */
    private static final List<CordovaWebView> webViews = new ArrayList<>();
    public static final File SCREENS = new File("target/screens");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that starts the app from the home screen (MAIN/LAUNCHER). */
    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity the intent resolves to (created, started, resumed) and runs the looper until idle. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        // ri is null when no activity answers the intent, which gives NullPointerException; a
        // manifest class missing from the classpath gives ClassNotFoundException.
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        if (activity instanceof CordovaActivity) {
            // appView is not public and is read by reflection; a rename in Cordova breaks this
            // line.
            webViews.add(ReflectionHelpers.<CordovaWebView>getField(activity, "appView"));
        }
        return activity;
    }

    /** Starts the app from the home screen and follows the screens it opens in turn; returns the one in front. */
    public static Activity startApp(Intent launch) throws ClassNotFoundException {
        Activity front = start(launch);
        Intent next = nextStarted();
        // At most five screens after the first are followed, so screens that keep starting one
        // another still end the loop.
        for (int n = 0; next != null && n < 5; n++) {
            front = start(next);
            next = nextStarted();
        }
        return front;
    }

    /** A fresh process: the container not yet authorized, nobody signed in. */
    public static void freshProcess() {
        // the host's web view never finishes a page: end the load timeouts of the screens of earlier tests, as their
        // destruction would, so that no "Network error" from them reaches this one
        for (CordovaWebView view : webViews) {
            ReflectionHelpers.setField(view, "loadUrlTimeout", -1);
        }
        webViews.clear();
        GDRuntime.getInstance().reset();
        // Clearing these statics makes the next use build new instances, with no state left from
        // an earlier test.
        ReflectionHelpers.setStaticField(UIStateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GDInternalActivity.class, "shown", null);
        Good4SFEngine.isAuthorized = false;
        // null is the signed-out state.
        UserAccountManager.getInstance().setCurrentUserAccount(null);
    }

    /** The user signed in to Salesforce on the given instance. */
    public static void signIn(String instanceUrl) {
        UserAccountManager.getInstance().setCurrentUserAccount(new UserAccount("access-token", "refresh-token",
                "https://login.salesforce.com", instanceUrl + "/id/00D000000000001/005000000000001", instanceUrl,
                "00D000000000001", "005000000000001", "jane@acme.com", "Jane", "client-id", null, null));
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        // Each call takes the intent it returns off Robolectric's list, so the next call gives the
        // following one or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Writes the activity's window, and the dialog in front of it if one shows, to target/screens/name.png. */
    public static void screenshot(Activity activity, String name) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View back = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, as with a window not yet laid out, so
        // both are at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(back.getWidth(), 1), Math.max(back.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        back.draw(canvas);
        if (view != back) {
            // Centres the dialog over the activity: a 320x480 window and a 280x200 dialog give a
            // shift of (20, 140).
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
