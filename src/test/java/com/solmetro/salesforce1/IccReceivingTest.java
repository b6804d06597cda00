/*
 * Sends an ICC request from the app to itself and checks that it reaches the app's service
 * listener through IccReceivingActivity. setUp clears the instance field of five classes, starts a
 * fresh process, writes a settings file with a user id, and binds IccManagerService inside this
 * process. The request is sent on a background thread while the test thread runs the main looper
 * and creates each IccReceivingActivity the app asks to start. The listener records what it
 * receives in a queue, which the test reads with a timeout.
 */
package com.solmetro.salesforce1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gdsf.engine.ServerListener;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IccReceivingTest {

    /**
     * A blocking queue lets the assertion wait up to ten seconds for the listener's record,
     * instead of reading a list that may still be empty.
     */
    private final BlockingQueue<List<Object>> received = new LinkedBlockingQueue<List<Object>>();

    @Before
    public void setUp() throws Exception {
        for (String c : new String[] {"com.solmetro.gt.ndkproxy.icc.IccManager", "com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry",
                "com.solmetro.gt.ndkproxy.icc.SessionRegistrar", "com.solmetro.gt.interdevice_icc.InterDeviceManager",
                "com.solmetro.gd.GDAndroid"}) {
            // Class.forName fails if a class is absent, and getDeclaredField fails if it has no
            // field named instance.
            Field field = Class.forName(c).getDeclaredField("instance");
            field.setAccessible(true);
            // The static field is set to null on each class, so none of their earlier instances
            // carry into this test.
            field.set(null, null);
        }
        AppRun.freshProcess();
        File settings = new File(AppRun.app().getFilesDir().getParentFile(), "gd-settings.json");
        // The settings sit beside the files directory and name the signed-in user.
        Files.write(settings.toPath(), "{\"userId\": \"jane@acme.com\"}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        IccManagerService service = Robolectric.setupService(IccManagerService.class);
        // Binding to the IccManagerService component now returns the binder of the service created
        // on the line above.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppRun.app(), IccManagerService.class), service.onBind(null));
    }

    @Test
    public void iccRequestReachesTheAppsServiceListenerThroughIccReceivingActivity() throws Exception {
        AppRun.startApp(AppRun.launcherIntent());
        // the app's own listener, recording what it is handed (a request without attachments included)
        GDService.setServiceListener(new ServerListener() {
            @Override
            public void onReceiveMessage(String application, String service, String version, String method,
                    Object params, String[] attachments, String requestID) {
                // The app listener's own handling runs first; the arguments are recorded only
                // after it returns.
                super.onReceiveMessage(application, service, version, method, params, attachments, requestID);
                received.add(Arrays.asList(application, service, method, params));
            }
        });
        final String me = AppRun.app().getPackageName();
        // sendTo runs on its own thread, because the test thread must keep running the main looper
        // for the request to be delivered; the task's result is never read.
        FutureTask<String> send = new FutureTask<String>(() -> GDServiceClient.sendTo(me,
                "com.solmetro.gdservice.open-url.http", "1.0.0.0", "open", "https://acme.my.salesforce.com/", null,
                GDICCForegroundOptions.NoForegroundPreference));
        new Thread(send).start();
        // Stops after two activity starts, or after 1000 rounds of 10 ms sleeps plus looper runs.
        for (int delivered = 0, i = 0; delivered < 2 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = AppRun.nextStarted();
            if (intent != null) {
                // Every intent the app starts must resolve to IccReceivingActivity.
                assertEquals(IccReceivingActivity.class.getName(),
                        AppRun.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
                Robolectric.buildActivity(IccReceivingActivity.class, intent).create();
                delivered++;
            }
            Thread.sleep(10);
        }
        // poll returns null after ten seconds with nothing received, which also fails this
        // assertion.
        assertEquals(Arrays.asList(me, "com.solmetro.gdservice.open-url.http", "open", "https://acme.my.salesforce.com/"),
                received.poll(10, TimeUnit.SECONDS));
        // ICC v2 responses are addressed to IccActivity in the receiving package
        assertTrue(AppRun.app().getPackageManager().getActivityInfo(new ComponentName(me, IccActivity.class.getName()), 0).exported);
    }
}
