/*
 * Exercises the app-to-app request and reply path under Robolectric, with one app acting as both
 * client and service. Requests sent with GDServiceClient.sendTo reach the server listener, and
 * replies sent with GDService.replyTo reach the client listener. Both listeners push tagged lists
 * into one blocking queue, which the tests poll with a timeout. Before each test, setup clears
 * singleton instance fields, resets the runtime and binds the ICC manager service into the shadow
 * application. Sends run on a worker thread through offMain while the main looper is pumped, and
 * each started ICC intent is delivered by hand to the receiving activity before a listener hears
 * anything.
 */
package com.solmetro.gd.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gt.common.NullMarker;
import com.solmetro.gt.ndkproxy.icc.IccManagerService;
import com.solmetro.salesforce1.IccReceivingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GDServiceTest {
    Application app;
    /**
     * Written by the server listener on the delivery side and read by the polling loop in the
     * attachment test, so volatile makes the new array visible there; it stays null until a
     * request arrives.
     */
    volatile String[] lastAttachments;
    /**
     * Everything either listener hears lands here, tagged "reply" or "request" at index 0; poll
     * with a timeout returns null when nothing arrived in time.
     */
    final BlockingQueue<List<Object>> received = new LinkedBlockingQueue<List<Object>>();

    final GDServiceClientListener client = new GDServiceClientListener() {
        public void onMessageSent(String application, String requestId, String[] attachments) { }
        public void onReceiveMessage(String application, Object payload, String[] attachments, String requestId) {
            // The reply assertions index into this order: index 2 is the payload and index 3 the
            // request id.
            received.add(Arrays.asList("reply", application, payload, requestId));
        }
        public void onReceivingAttachments(String requestId, int count, String path) { }
        public void onReceivingAttachmentFile(String requestId, String name, long size, String path) { }
    };

    final GDServiceListener server = new GDServiceListener() {
        public void onMessageSent(String application, String requestId, String[] attachments) { }
        public void onReceiveMessage(String application, String service, String version, String method, Object payload,
                                     String[] attachments, String requestId) {
            // Index 5 is the payload, which the map, echo and attachment tests read directly; the
            // last element is the request id returned by sendTo.
            received.add(Arrays.asList("request", application, service, version, method, payload, requestId));
            lastAttachments = attachments;
        }
        public void onReceivingAttachments(String requestId, int count, String path) { }
        public void onReceivingAttachmentFile(String requestId, String name, long size, String path) { }
    };

    /** A new process: no ICC, runtime or GD API state left from another test. */
    @Before
    public void newProcess() throws Exception {
        // Each listed class keeps a static singleton in a field named instance, and setting it to
        // null means the next getInstance builds a new one, so no connection or listener state
        // leaks between tests. Class.forName or getDeclaredField throws if a name is wrong,
        // failing setup.
        for (String c : new String[] {"com.solmetro.gt.ndkproxy.icc.IccManager", "com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry",
                "com.solmetro.gt.ndkproxy.icc.SessionRegistrar", "com.solmetro.gt.interdevice_icc.InterDeviceManager",
                "com.solmetro.gd.GDAndroid", "com.solmetro.gd.icc.internal.ServiceClientManager",
                "com.solmetro.gd.icc.internal.ServiceManager"}) {
            Field field = Class.forName(c).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        GDRuntime.getInstance().reset();
        // Each test gets a new temporary settings file holding only a user id, handed to the
        // freshly reset runtime.
        File settings = File.createTempFile("gdsettings", ".json");
        Files.write(settings.toPath(), "{\"userId\":\"jo@example.com\"}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        // Robolectric does not bind services by itself. Mapping this component name to the
        // service's binder makes a bindService for IccManagerService connect to this in-process
        // instance.
        IccManagerService service = Robolectric.setupService(IccManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IccManagerService.class), service.onBind(null));
    }

    private void authorize() {
        // Initialises the GD API with a created activity, then drains the main looper so the work
        // it posts runs before the test goes on. Tests that skip this see GDNotAuthorizedError, as
        // sendingBeforeAuthorizationIsRefused checks.
        GDAndroid.getInstance().activityInit(Robolectric.buildActivity(Activity.class).create().get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a call off the main thread (it waits for the ICC to come up), keeping the main looper going. */
    private <T> T offMain(Callable<T> call) throws Exception {
        // The call waits for the ICC, which needs main-looper messages to come up, so it cannot
        // block the test thread. This loop pumps the looper every 5 ms until the task is done.
        // task.get then returns the result or rethrows the call's exception wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /** Delivers the ICC intent the app started to its receiving activity, as Android does. */
    private void deliverStartedIntent() throws Exception {
        // Tries up to 3000 rounds of 10 ms, about 30 seconds, pumping the looper before each look.
        // Building IccReceivingActivity with the intent and calling create hands the intent to the
        // receiver the way the system would.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                Robolectric.buildActivity(IccReceivingActivity.class, intent).create();
                return;
            }
            Thread.sleep(10);
        }
        fail("no ICC intent started");
    }

    @Test
    public void requestAndReplyTravelBetweenGDServiceClientAndGDService() throws Exception {
        authorize();
        GDService.setServiceListener(server);
        GDServiceClient.setServiceClientListener(client);
        final String me = app.getPackageName();
        String requestId = offMain(() -> GDServiceClient.sendTo(me, "com.example.echo", "1.0.0", "echo", "hello", null,
                GDICCForegroundOptions.NoForegroundPreference));
        // Each first send in these tests has two started intents delivered before the request is
        // expected in the queue.
        deliverStartedIntent();
        deliverStartedIntent();
        assertEquals(Arrays.asList("request", me, "com.example.echo", "1.0.0", "echo", "hello", requestId),
                received.poll(10, TimeUnit.SECONDS));

        // The reply payload is a GDServiceError. Checking its code 42, message and details on the
        // client side shows the error object survives the round trip with all three fields.
        GDService.replyTo(me, new GDServiceError(42, "no echo today", "details"), GDICCForegroundOptions.NoForegroundPreference,
                null, requestId);
        List<Object> reply = received.poll(10, TimeUnit.SECONDS);
        // A reply entry is ["reply", application, payload, requestId], so the first two elements
        // identify the direction and the sender.
        assertEquals(Arrays.asList("reply", me), reply.subList(0, 2));
        GDServiceError error = (GDServiceError) reply.get(2);
        assertEquals(Arrays.asList(42, "no echo today", "details"),
                Arrays.asList(error.getCustomErrorCode(), error.getMessage(), error.getDetails()));
        assertEquals(requestId, reply.get(3));
    }

    @Test
    public void aMapWithANullValueArrivesAsAMap() throws Exception {
        authorize();
        GDService.setServiceListener(server);
        GDServiceClient.setServiceClientListener(client);
        final String me = app.getPackageName();
        final HashMap<String, Object> contact = new HashMap<String, Object>();
        contact.put("name", "Jo");
        // The null value does not arrive as Java null: the received map holds a marker that
        // NullMarker.isNull recognises, checked below.
        contact.put("phones", null);
        offMain(() -> GDServiceClient.sendTo(me, "com.example.echo", "1.0.0", "echo", contact, null,
                GDICCForegroundOptions.NoForegroundPreference));
        deliverStartedIntent();
        deliverStartedIntent();
        Map<?, ?> payload = (Map<?, ?>) received.poll(10, TimeUnit.SECONDS).get(5);
        assertEquals("Jo", payload.get("name"));
        assertTrue(NullMarker.isNull(payload.get("phones")));
    }

    @Test
    public void attachmentsTravelFromAndIntoTheSecureContainer() throws Exception {
        authorize();
        GDService.setServiceListener(server);
        GDServiceClient.setServiceClientListener(client);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            text.append("row ").append(i).append('\n');
        }
        // The file is created through the secure container's own File and stream classes under a
        // relative path, because sendTo is given that container path as its attachment.
        new com.solmetro.gd.file.File("docs").mkdir();
        com.solmetro.gd.file.FileOutputStream out = new com.solmetro.gd.file.FileOutputStream("docs/report.csv");
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        final String me = app.getPackageName();
        offMain(() -> GDServiceClient.sendTo(me, "com.example.transfer-file", "1.0.0.0", "transferFile", null,
                new String[] {"docs/report.csv"}, GDICCForegroundOptions.NoForegroundPreference));
        deliverStartedIntent();
        deliverStartedIntent();
        String[] files = null;
        // Attachments arrive asynchronously, so this waits up to 1000 × 10 ms for the server
        // listener to set lastAttachments. If it never does, files stays null and files[0] throws.
        for (int i = 0; i < 1000 && files == null; i++) {
            Thread.sleep(10);
            files = lastAttachments;
        }
        // The received path is opened through the container stream again; matching the bytes to
        // the original text shows the content arrives unchanged.
        com.solmetro.gd.file.FileInputStream in = new com.solmetro.gd.file.FileInputStream(files[0]);
        byte[] b = new byte[in.available()];
        in.read(b);
        in.close();
        assertEquals(text.toString(), new String(b, "UTF-8"));
    }

    @Test
    public void aRequestAfterOneWhoseAttachmentCouldNotBeReadArrives() throws Exception {
        authorize();
        GDService.setServiceListener(server);
        GDServiceClient.setServiceClientListener(client);
        final String me = app.getPackageName();
        offMain(() -> GDServiceClient.sendTo(me, "com.example.echo", "1.0.0", "echo", "hello", null,
                GDICCForegroundOptions.NoForegroundPreference));
        deliverStartedIntent();
        deliverStartedIntent();
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS).get(5));
        // The second send names an attachment that does not exist, and failure returns the
        // GDServiceException code, here the general error. It runs off the main thread because the
        // send may wait on the ICC.
        assertEquals(GDServiceErrorCode.GDServicesErrorGeneral, offMain(() -> failure(() -> GDServiceClient.sendTo(me,
                "com.example.transfer-file", "1.0.0.0", "transferFile", null, new String[] {"gone.csv"},
                GDICCForegroundOptions.NoForegroundPreference))));

        Thread.sleep(3000); // the ICC connects to an application at most every three seconds
        // Drops anything still queued, so the poll below can only see the new request.
        received.clear();
        String requestId = offMain(() -> GDServiceClient.sendTo(me, "com.example.echo", "1.0.0", "echo", "hello again", null,
                GDICCForegroundOptions.NoForegroundPreference));
        List<Object> request = null;
        // The number of intents for this send is not fixed here, so up to four are delivered, with
        // a 2-second poll after each, stopping once the request appears.
        for (int i = 0; i < 4 && request == null; i++) {
            deliverStartedIntent();
            request = received.poll(2, TimeUnit.SECONDS);
        }
        assertEquals(Arrays.asList("request", me, "com.example.echo", "1.0.0", "echo", "hello again", requestId), request);
    }

    @Test
    public void sendingBeforeAuthorizationIsRefused() throws Exception {
        // No authorize call is made in this test, so both directions must throw
        // GDNotAuthorizedError; reaching fail() means a call went through.
        GDServiceClient.setServiceClientListener(client);
        try {
            GDServiceClient.sendTo(app.getPackageName(), "com.example.echo", "1.0.0", "echo", null, null,
                    GDICCForegroundOptions.NoForegroundPreference);
            fail();
        } catch (GDNotAuthorizedError expected) {
        }
        try {
            GDService.replyTo(app.getPackageName(), null, GDICCForegroundOptions.NoForegroundPreference, null, "1");
            fail();
        } catch (GDNotAuthorizedError expected) {
        }
    }

    @Test
    public void badParametersGiveInvalidParams() throws Exception {
        authorize();
        final String me = app.getPackageName();
        // With no client listener set yet, a well-formed send fails with the general error rather
        // than InvalidParams. It runs off the main thread since it may wait on the ICC.
        assertEquals(GDServiceErrorCode.GDServicesErrorGeneral, offMain(() -> failure(() ->
                GDServiceClient.sendTo(me, "com.example.echo", "1.0.0", "echo", null, null, GDICCForegroundOptions.NoForegroundPreference))));
        GDServiceClient.setServiceClientListener(client);
        // A null application, a Long payload, a null service and a null application in replyTo
        // each give InvalidParams straight away on the main thread. As the last assertion shows,
        // none of them starts an activity.
        assertEquals(GDServiceErrorCode.GDServicesErrorInvalidParams, failure(() ->
                GDServiceClient.sendTo(null, "com.example.echo", "1.0.0", "echo", null, null, GDICCForegroundOptions.NoForegroundPreference)));
        assertEquals(GDServiceErrorCode.GDServicesErrorInvalidParams, failure(() ->
                GDServiceClient.sendTo(me, "com.example.echo", "1.0.0", "echo", 5L, null, GDICCForegroundOptions.NoForegroundPreference)));
        assertEquals(GDServiceErrorCode.GDServicesErrorInvalidParams, failure(() ->
                GDServiceClient.sendTo(me, null, "1.0.0", "echo", null, null, GDICCForegroundOptions.NoForegroundPreference)));
        assertEquals(GDServiceErrorCode.GDServicesErrorInvalidParams, failure(() -> {
            GDService.replyTo(null, "x", GDICCForegroundOptions.NoForegroundPreference, null, "1");
            return null;
        }));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Returns the code of the GDServiceException the call throws. A normal return fails with an
     * AssertionError, and any other exception propagates and fails the test.
     */
    private static GDServiceErrorCode failure(Callable<Object> call) throws Exception {
        try {
            call.call();
        } catch (GDServiceException e) {
            return e.errorCode();
        }
        throw new AssertionError("no GDServiceException");
    }
}
