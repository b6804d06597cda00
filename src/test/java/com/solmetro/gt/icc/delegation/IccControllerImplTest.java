/*
 * Runs inter-container communication with both ends in this process: requests and replies,
 * attachments, bring-to-front, auth and activation delegation, and a watch reached over the
 * wearable link. startIcc clears the static singletons by reflection, registers a receiving
 * activity for the ICC action, binds the manager service, and waits on another thread for the
 * service client while idling the main looper. The listeners are dynamic proxies that answer
 * queries as a GD app and its container would and record every other call in calls; next waits for
 * those calls. deliverStartedIntent hands each ICC intent the app started to IccActivity, as
 * Android would. The watch tests put a second wearable node on the link and use the project's
 * connection and SSP classes to act as the watch.
 */
package com.solmetro.gt.icc.delegation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.icc.IccIntentParser;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.ReplyPreference.ForegroundPreference;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.ServiceServer;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.StateListener;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.icc.UserValidationResponder;
import com.solmetro.gt.api.MainContainer;
import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.interdevice_icc.InterDeviceControl;
import com.solmetro.gt.interdevice_icc.InterDeviceControlCallbackInterface;
import com.solmetro.gt.interdevice_icc.InterDeviceHardwareAdaptor;
import com.solmetro.gt.interdevice_icc.InterDeviceObject;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.interdevice_icc.UserValidationCallback;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;
import com.solmetro.gt.policy.ActivationPolicy;
import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.IccManagerService;

import com.solmetro.gt.wearsupport.GTWearInterDeviceControl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** ICC between two GD apps, both ends in this process: the app sends to its own address. */
@RunWith(RobolectricTestRunner.class)
public class IccControllerImplTest {
    private Application app;
    private IccControllerImpl controller;
    /**
     * Copy-on-write because listeners append from ICC threads while next iterates and removes on
     * the test thread.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Values the controller's front handler received.
     */
    private final BlockingQueue<String> fronts = new LinkedBlockingQueue<>();
    /** The container's files, as the listeners read and write them. */
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    /**
     * For each file, how many bytes onReadyToSendAttachmentData has handed out so far.
     */
    private final Map<String, Integer> readOffsets = new HashMap<>();

    @Before
    public void startIcc() throws Exception {
        // Nulls the singletons and the two delegation fields, so each test builds fresh ones
        // instead of reusing a previous test's connections and registrations.
        for (String[] f : new String[][] {{"ndkproxy.icc.IccManager", "instance"}, {"ndkproxy.icc.IccConnectionRegistry", "instance"},
                {"ndkproxy.icc.SessionRegistrar", "instance"}, {"interdevice_icc.InterDeviceManager", "instance"},
                {"interdevice_icc.InterDeviceHardwareAdaptor", "instance"}, {"interdevice_icc.messaging.InterDeviceMessenger", "instance"},
                {"icc.delegation.IccControllerImpl", "authDelegationClient"}, {"icc.delegation.IccControllerImpl", "authDelegationServer"}}) {
            Field field = Class.forName("com.solmetro.gt." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        ComponentName receiving = new ComponentName(app, "com.solmetro.salesforce1.IccReceivingActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiving);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiving, new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        // setupService creates the manager service, and its binder is registered so the
        // controller's bind reaches it.
        IccManagerService service = Robolectric.setupService(IccManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IccManagerService.class), service.onBind(null));
        controller = new IccControllerImpl(app, fronts::add);
        // getServiceClient waits until the manager is ready, which needs main-looper work, so it
        // runs on another thread while this one idles the looper every 5 ms.
        FutureTask<ServiceClient> ready = new FutureTask<>(controller::getServiceClient);
        new Thread(ready).start();
        while (!ready.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        controller.getServiceClient().setListener(listener(InfoProvider.class));
        controller.getServiceServer().setListener(listener(ServiceListener.class));
    }

    /**
     * The link key the MainContainer proxy hands out, and the key the watch uses for its
     * signatures.
     */
    private static final String LINK_KEY = "bGluay1rZXk=";

    /**
     * A listener that answers as a GD app and its container do (certificate, enterprise user 7, the container's files,
     * the link key and policy of a paired watch) and records the rest.
     */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // One handler serves every listener interface; it switches on the method name only, so any
        // interface with a method of that name gets the same answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getEnterpriseUserNumber":
                    ((UserNumberHolder) args[0]).setValue(7);
                    return null;
                case "getServiceInfo":
                    ((ByteArrayBuffer) args[1]).append("certificate".getBytes(), 11);
                    // The user-number holder may be null, so it is filled only when given.
                    if (args[3] != null) {
                        ((UserNumberHolder) args[3]).setValue(7);
                    }
                    return true;
                case "onReadyToSendAttachmentData":
                    // Serves the file in chunks: n is the smaller of the caller's buffer size and
                    // the bytes left. For a 20000-byte file and an 8192-byte buffer, calls give
                    // 8192, 8192, 3616 and then 0.
                    byte[] content = files.get(args[2]).toByteArray();
                    int offset = readOffsets.getOrDefault(args[2], 0);
                    int n = Math.min(((UserNumberHolder) args[1]).getValue(), content.length - offset);
                    System.arraycopy(content, offset, args[0], 0, n);
                    // Advancing the offset lets the next call continue where this one stopped;
                    // argument 1 goes back as the count copied and argument 3 as the total size.
                    readOffsets.put((String) args[2], offset + n);
                    ((UserNumberHolder) args[1]).setValue(n);
                    ((UserNumberHolder) args[3]).setValue(content.length);
                    return true;
                case "onReceiveAttachmentData":
                    // Appends each received chunk to the named file, creating the file on its
                    // first chunk.
                    files.computeIfAbsent((String) args[2], k -> new ByteArrayOutputStream()).write((byte[]) args[0], 0, (Integer) args[1]);
                    return true;
                case "onConnected":
                case "isEnterpriseUserMatch":
                case "allowsSubContainers":
                    return true;
                case "isLocked":
                    return false;
                case "getLinkKey":
                    return LINK_KEY;
                case "getSequenceNumber":
                    return 0;
                case "getLibraryVersion":
                    return "4.0";
                case "getPolicy":
                    return "{\"camera\":false}";
                // Anything not answered above is recorded with its arguments and returns null.
                default:
                    calls.add(new Object[] {type.getSimpleName() + "." + method.getName(), args});
                    return null;
            }
        });
    }

    /** Delivers the ICC intent the app started to the receiving activity, as Android does. */
    private void deliverStartedIntent(String type) throws Exception {
        // Tries up to 3000 times 10 ms, about 30 s, idling the main looper each time so the
        // sending side can start its intent.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                // The scheme-specific part of the intent's data is its ICC message type.
                assertEquals(type, intent.getData().getSchemeSpecificPart());
                // Creating IccActivity with the intent is how the receiving side takes the intent
                // in.
                Robolectric.buildActivity(IccActivity.class, intent).create();
                return;
            }
            Thread.sleep(10);
        }
        fail("no " + type + " intent started");
    }

    /** @return the arguments of the first recorded call of the listener method, waiting for it */
    private Object[] next(String call) throws Exception {
        for (int i = 0; i < 3000; i++) {
            for (Object[] c : calls) {
                // Removing the call consumes it, so a later next for the same method waits for a
                // new call.
                if (call.equals(c[0]) && calls.remove(c)) {
                    return (Object[]) c[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + call);
    }

    private static Bundle payload(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("GDBundlePayLoad", value);
        return bundle;
    }

    @Test
    public void requestReachesTheServerAndItsReplyTheClient() throws Exception {
        ServiceClient client = controller.getServiceClient();
        // Sends to this app's own address; the returned request id is later matched in the
        // server's and the client's callbacks.
        String requestId = client.sendTo(app.getPackageName(), "com.example.echo", "1.0.0", "echo", payload("hello"), null,
                ForegroundPreference.NoForegroundPreference);
        // The request and then the connection response must both be delivered before the server
        // sees the message.
        deliverStartedIntent("CON_REQ");
        deliverStartedIntent("CON_RESP");

        Object[] request = next("ServiceListener.onReceiveMessage");
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.echo", "1.0.0", "echo"), Arrays.asList(request).subList(0, 4));
        // onReceiveMessage arguments: application, service, version and method, then the params
        // bundle, the attachments, and the request id.
        assertEquals("hello", ((Bundle) request[4]).getSerializable("GDBundlePayLoad"));
        assertEquals(requestId, request[6]);
        assertEquals(requestId, next("InfoProvider.onMessageSent")[1]);

        // The reply goes to the requester's address, request[0], with the same request id.
        controller.getServiceServer().replyTo((String) request[0], payload("hello back"), ForegroundPreference.NoForegroundPreference, null, requestId);
        Object[] reply = next("InfoProvider.onReceiveMessage");
        assertEquals(app.getPackageName(), reply[0]);
        assertEquals("hello back", ((Bundle) reply[1]).getSerializable("GDBundlePayLoad"));
        assertEquals(requestId, reply[3]);
    }

    @Test
    public void attachmentsTravelWithTheRequest() throws Exception {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // 3000 lines of 7 to 10 bytes each, 28890 bytes in all, read back through
        // onReadyToSendAttachmentData.
        for (int i = 0; i < 3000; i++) {
            report.write(("line " + i + "\n").getBytes());
        }
        files.put("docs/report.txt", report);
        controller.getServiceClient().sendTo(app.getPackageName(), "com.example.transfer-file", "1.0.0.0", "transferFile", null,
                new String[] {"docs/report.txt"}, ForegroundPreference.NoForegroundPreference);
        deliverStartedIntent("CON_REQ");
        deliverStartedIntent("CON_RESP");

        String[] received = (String[]) next("ServiceListener.onReceiveMessage")[5];
        assertEquals(1, received.length);
        // The receiver writes the attachment under Inbox, then the sender's package, ending in
        // report.txt, through onReceiveAttachmentData.
        assertTrue(received[0], received[0].startsWith("Inbox/" + app.getPackageName() + "/") && received[0].endsWith("/report.txt"));
        assertArrayEquals(report.toByteArray(), files.get(received[0]).toByteArray());
        // The metadata's size argument equals the number of bytes sent.
        assertEquals(report.size(), ((Long) next("ServiceListener.onAttachmentMetadata")[2]).intValue());
    }

    @Test
    public void bringToFrontRunsThePeersFrontHandlerAndStateListenersFollow() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        controller.addStateListener(state -> states.add(state.getState()));
        controller.getServiceClient().bringToFront(app.getPackageName());
        deliverStartedIntent("FRONT");
        assertEquals("1", fronts.poll(10, TimeUnit.SECONDS));
        // State listeners are called asynchronously, so the test waits up to 5 s for state 1.
        for (int i = 0; i < 500 && !states.contains(1); i++) {
            Thread.sleep(10);
        }
        assertTrue(states.toString(), states.contains(1));
        assertEquals(1, controller.getState().getState());
    }

    @Test
    public void anUnknownAddressOrAMissingServiceIsRefused() throws Exception {
        ServiceClient client = controller.getServiceClient();
        try {
            // A package that is not installed is refused with SERVICES_APP_NOT_FOUND.
            client.sendTo("com.example.notinstalled", "com.example.echo", "1.0.0", "echo", null, null, ForegroundPreference.NoForegroundPreference);
            fail();
        } catch (ServicesException e) {
            assertEquals(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND, e.getErrorCode());
        }
        try {
            // A null service id is refused with SERVICES_INVALID_PARAMS.
            client.sendTo(app.getPackageName(), null, "1.0.0", "echo", null, null, ForegroundPreference.NoForegroundPreference);
            fail();
        } catch (ServicesException e) {
            assertEquals(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS, e.getErrorCode());
        }
        // Neither refusal started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anIntentThatIsNotAnIccOneIsTakenInWithoutFailing() {
        // An ICC-action intent with no data: the activity finishes without throwing.
        Intent intent = new Intent(IccIntentParser.ACTION);
        intent.putExtra(Intent.EXTRA_CC, "com.example.app");
        assertTrue(Robolectric.buildActivity(IccActivity.class, intent).create().get().isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void whileTheQueueIsLockedASecondIntentFromTheSameAppLeavesTheFirstQueued() throws Exception {
        Intent conReq = new Intent(IccIntentParser.ACTION, Uri.fromParts(IccIntentParser.SCHEME, "CON_REQ", "2"));
        conReq.putExtra(Intent.EXTRA_CC, "com.example.app");
        Intent front = new Intent(IccIntentParser.ACTION, Uri.fromParts(IccIntentParser.SCHEME, "FRONT", "2"));
        front.putExtra(Intent.EXTRA_CC, "com.example.app");
        // The first intent from the sender is accepted and the second is refused, and the pending
        // map, keyed by the sender's package, still holds the first.
        assertTrue(controller.onReceivedIntent(conReq, true, null));
        assertFalse(controller.onReceivedIntent(front, true, null));
        Field field = IccControllerImpl.class.getDeclaredField("pendingIntents");
        field.setAccessible(true);
        assertSame(conReq, ((Map<String, IccControllerImpl.QueuedIntent>) field.get(controller)).get("com.example.app").intent);
    }

    /** A controller whose ICC manager is not ready yet: the creator thread waits for IccManager's lock. */
    @Test
    public void beforeTheManagerIsReadyARemovedListenerStaysRemovedAndEveryWaitingCallerGoesOn() throws Exception {
        StateListener listener = state -> { };
        List<Thread> waiting = new ArrayList<>();
        // Holding IccManager's class lock keeps the manager from becoming ready, so the listener
        // add and remove and both getServiceClient callers run against an unready controller.
        synchronized (IccManager.class) {
            IccControllerImpl starting = new IccControllerImpl(app, fronts::add);
            starting.addStateListener(listener);
            starting.removeStateListener(listener);
            for (int i = 0; i < 2; i++) {
                waiting.add(new Thread(starting::getServiceClient));
                waiting.get(i).start();
                // Each caller must reach a timed wait before the next one starts, so both are
                // waiting when the lock is released.
                while (waiting.get(i).getState() != Thread.State.TIMED_WAITING) {
                    Thread.sleep(5);
                }
            }
        }
        // Once the lock is released, each waiting caller must finish within 5 s.
        for (Thread thread : waiting) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        // The removal made before readiness still holds once the manager exists.
        assertFalse(IccManager.getInstance().hasStateListener(listener));
    }

    /**
     * Delivers the delegate's response to the requesting side. The two containers' key tables are each process's own:
     * here both ends share one, so the requester's key, replaced meanwhile by the delegate's, is put back first.
     */
    private void deliverResponse(String type, Object requesterKey) throws Exception {
        // cryptoContainers is a static map keyed by package, which both ends share here.
        Field field = IccManager.class.getDeclaredField("cryptoContainers");
        field.setAccessible(true);
        // Waits up to 5 s for the response intent to be started, by which time the delegate has
        // replaced this package's key.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> keys = (Map<String, Object>) field.get(null);
        keys.put(app.getPackageName(), requesterKey);
        deliverStartedIntent(type);
    }

    private Object requesterKey() throws Exception {
        Field field = IccManager.class.getDeclaredField("cryptoContainers");
        field.setAccessible(true);
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
        }
        // Read once the request intent has been started, which is before the delegate side handles
        // it, so this is the requester's key.
        return ((Map<?, ?>) field.get(null)).get(app.getPackageName());
    }

    @Test
    public void delegateAuthorizesAndTheKeyArrivesDecrypted() throws Exception {
        byte[] authKey = "delegate-auth-key".getBytes();
        // The delegate appends its key, sets user number 7, and approves.
        controller.getAuthDelegationServer().setListener((application, key, userNumber) -> {
            key.append(authKey, authKey.length);
            userNumber.setValue(7);
            return true;
        });
        controller.getAuthDelegationClient().setListener(listener(ErrorCallback.class));
        controller.getAuthDelegationClient().sendAuthRequest(app.getPackageName());
        // Captured before the request is delivered, because handling it replaces the map entry.
        Object key = requesterKey();
        deliverStartedIntent("CON_REQ");
        deliverResponse("CON_RESP", key);

        Object[] result = next("ErrorCallback.onAuthResult");
        assertArrayEquals(authKey, (byte[]) result[0]);
        // Result: the decrypted key, then the application, success true, and code 0.
        assertEquals(Arrays.asList(app.getPackageName(), true, 0), Arrays.asList(result).subList(1, 4));
    }

    @Test
    public void refusedAuthorizationGivesItsError() throws Exception {
        controller.getAuthDelegationServer().setListener((application, key, userNumber) -> false);
        controller.getAuthDelegationClient().setListener(listener(ErrorCallback.class));
        controller.getAuthDelegationClient().sendAuthRequest(app.getPackageName());
        deliverStartedIntent("CON_REQ");
        deliverStartedIntent("CON_RESP");

        Object[] result = next("ErrorCallback.onAuthResult");
        // Refusal: no key, the application, success false, code 403 and the message forbidden.
        assertEquals(Arrays.asList(null, app.getPackageName(), false, 403, "forbidden"), Arrays.asList(result));
    }

    @Test
    public void activationRequestIsAnsweredWithProvisioningIdAndPin() throws Exception {
        // Both listeners record under their own names, so next can wait for the request and the
        // response.
        controller.getActivationDelegationServer().setListener((application, appID, appName, appVersion, address, nonce) ->
                calls.add(new Object[] {"request", new Object[] {application, appID, appName, appVersion, address, nonce}}));
        controller.getActivationDelegationClient().setListener((code, provID, pin, application, success) ->
                calls.add(new Object[] {"response", new Object[] {code, provID, pin, application, success}}));
        String address = app.getPackageName() + ".IccReceivingActivity";
        controller.getActivationDelegationClient().sendActivationRequest(app.getPackageName(), "com.example.app", "Example", "1.0", address, "n0nce");
        Object key = requesterKey();
        deliverStartedIntent("ACT_REQ");
        Object[] request = next("request");
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.app", "Example", "1.0", address, "n0nce"), Arrays.asList(request));

        // The delegate answers with code 0, a provisioning id and a pin.
        controller.getActivationDelegationServer().sendActResponse(app.getPackageName(), 0, "prov-42", "1234");
        deliverResponse("ACT_RESP", key);
        assertEquals(Arrays.asList(0, "prov-42", "1234", app.getPackageName(), true), Arrays.asList(next("response")));
    }

    private InterDeviceControl watchNode;
    private InterDeviceConnection watch;
    private String phone;
    private String watchId;

    /**
     * A watch's sub-container (played here by the test on a second node of the wearable link, with the project's
     * InterDeviceConnection) asks this phone's container to authorize it.
     *
     * @return the encrypted package of the phone's response
     */
    private JSONObject authorizeWatch(byte[] authKey) throws Exception {
        connectWatch();
        controller.getAuthDelegationServer().setListener((application, key, userNumber) -> {
            key.append(authKey, authKey.length);
            return true;
        });
        String linkKey = LINK_KEY;

        // The watch side's connection for this app's package; it creates the watch's DH container.
        watch = new InterDeviceConnection(app.getPackageName(), true);
        watch.createDhContainer();
        Bundle request = new Bundle();
        request.putBoolean("authorize", true);
        request.putByteArray("serverPublic", watch.getDhContainer());
        // The public key, sequence number 1 and library version 4.0 each go with a signature made
        // with LINK_KEY; the version and key match what the MainContainer proxy gives the phone.
        request.putString("serverPublicHash", watch.getDhLocalPublicKeySignature(linkKey));
        request.putInt("sequenceNumberKey", 1);
        request.putString("sequenceNumberHashKey", watch.getSequenceNumberSignature(linkKey, 1));
        request.putString("clientLibraryKey", "4.0");
        request.putString("clientLibraryHashKey", watch.getGdClientLibraryVersionSignature(linkKey, "4.0"));
        request.putString("interd_sending_node", watchId);
        // The watch node's send must return 1 before the started con_req intent is delivered.
        assertEquals(1, watchNode.sendMessageToNode(phone, "!interd_con_req", request));
        deliverStartedIntent("!interd_con_req");

        // The phone's answer is a started intent whose data extra is a map holding its public key
        // and the encrypted package.
        Map<?, ?> data = (Map<?, ?>) takeStartedIntent("!interd_con_resp").getSerializableExtra("com.solmetro.gt.icc.data");
        // Setting the phone's public key completes the key exchange, so the watch can decrypt the
        // package.
        assertTrue(watch.setDhRemotePublicKey((byte[]) data.get("clientPublic")));
        return new JSONObject(new String(watch.decryptReceivedData((byte[]) data.get("securePackage"))));
    }

    /** Puts a second node (the watch) on the wearable link; this app's container is the phone's. */
    private void connectWatch() throws Exception {
        // The MainContainer proxy answers link key, sequence, version and policy queries and
        // records prompts and results.
        controller.getInterDeviceContainerControl().setContainerAuthorization(listener(MainContainer.class));
        watchNode = GTWearInterDeviceControl.createInstance();
        watchNode.registerCallbackInterface(listener(InterDeviceControlCallbackInterface.class));
        watchNode.connect(app);
        watchId = watchNode.getLocalNode(app).getId();
        // the container links and connects the phone's node after it hands out its service client
        Field adaptor = InterDeviceHardwareAdaptor.class.getDeclaredField("instance");
        adaptor.setAccessible(true);
        String phoneNode = null;
        // The phone's node exists only once the container has created the adaptor, so the loop
        // reads its id for up to 5 s until the watch sees that node connected; a null id is never
        // in the list.
        for (int i = 0; i < 500 && !connectedNodes().contains(phoneNode); i++) {
            Thread.sleep(10);
            if (adaptor.get(null) != null) {
                phoneNode = ((InterDeviceHardwareAdaptor) adaptor.get(null)).getLocalNode(app).getId();
            }
        }
        // This app's address on the phone's node.
        phone = InterDeviceUtils.createSpecificNodeGDWearAddress(app.getPackageName(), phoneNode);
    }

    private List<String> connectedNodes() {
        List<String> ids = new ArrayList<>();
        for (InterDeviceObject node : watchNode.getConnectedNodes()) {
            ids.add(node.getId());
        }
        return ids;
    }

    private Intent takeStartedIntent(String type) throws Exception {
        Intent intent = null;
        // Waits up to 5 s; an intent still null after that fails on getData.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(type, intent.getData().getSchemeSpecificPart());
        return intent;
    }

    /** Sends a data message as the watch: the JSON encrypted for the phone, in one block. */
    private void sendFromWatch(String json, String requestId) {
        Bundle data = new Bundle();
        data.putString("interd_data_request_id", requestId);
        // The body is encrypted with the watch's session key and Base64-encoded with flag 0,
        // DEFAULT.
        data.putString("interd_data_body", android.util.Base64.encodeToString(watch.encryptDataToSend(json.getBytes()), 0));
        data.putInt("interd_message_type", 9);
        data.putInt("interd_front_request_type", ForegroundPreference.NoForegroundPreference.ordinal());
        assertEquals(1, watchNode.sendMessageToNode(phone, "!interd_data", data));
    }

    @Test
    public void watchIsAuthorizedOverTheWearableLinkAndItsPolicyReachesTheContainer() throws Exception {
        byte[] authKey = "watch-auth-key".getBytes();
        JSONObject securePackage = authorizeWatch(authKey);
        // The package carries the delegate's key in Base64 and the policy that
        // MainContainer.getPolicy returned.
        assertArrayEquals(authKey, android.util.Base64.decode(securePackage.getString("authKey"), 0));
        assertEquals("{\"camera\":false}", securePackage.getString("interd_subcontainer_policy"));

        Bundle policy = new Bundle();
        // A policy from the watch must reach MainContainer.setPolicy together with the watch's
        // address.
        policy.putString("interd_policy_body", android.util.Base64.encodeToString(watch.encryptDataToSend("{\"wipe\":false}".getBytes()), 0));
        watchNode.sendMessageToNode(phone, "!interd_policy", policy);
        String watchAddress = InterDeviceUtils.createSpecificNodeGDWearAddress(app.getPackageName(), watchId);
        assertEquals(Arrays.asList("{\"wipe\":false}", watchAddress), Arrays.asList(next("MainContainer.setPolicy")));
    }

    @Test
    public void requestToTheWatchTravelsOnceItsContainerIsUnlockedAndTheReplyComesBack() throws Exception {
        authorizeWatch("k".getBytes());
        String watchAddress = InterDeviceUtils.createSpecificNodeGDWearAddress(app.getPackageName(), watchId);
        String requestId = controller.getServiceClient().sendTo(watchAddress, "com.example.echo", "1.0.0", "echo", payload("hi watch"), null,
                ForegroundPreference.NoForegroundPreference);

        // Before the request goes out, the phone sends a control message of type 401 with a
        // container signature that the watch verifies.
        Map<?, ?> unlock = (Map<?, ?>) takeStartedIntent("!interd_control").getSerializableExtra("com.solmetro.gt.icc.data");
        assertEquals(401, unlock.get("interd_Control_Message_Type"));
        assertTrue(watch.verifyRemoteContainerSignature((String) unlock.get("interd_Control_Message_Payload")));
        Bundle unlocked = new Bundle();
        // The watch answers with type 402, and only then does the request travel.
        unlocked.putInt("interd_Control_Message_Type", 402);
        unlocked.putString("interd_sending_node", watchId);
        watchNode.sendMessageToNode(phone, "!interd_control", unlocked);
        deliverStartedIntent("!interd_control");

        // The watch node's callback gets the request; its third argument is the Base64 ciphertext.
        Object[] data = next("InterDeviceControlCallbackInterface.onDataReceived");
        JSONObject request = new JSONObject(new String(watch.decryptReceivedData(android.util.Base64.decode((String) data[2], 0))));
        assertEquals(Arrays.asList(requestId, "com.example.echo", "echo", "hi watch"),
                Arrays.asList(request.get("id"), request.get("service-id"), request.get("method"), request.get("params")));
        assertEquals(requestId, next("InfoProvider.onMessageSent")[1]);

        // The reply is JSON from IccJsonCodec for the same request id, sent back as the watch.
        sendFromWatch(IccJsonCodec.buildResult(requestId, "hi phone"), requestId);
        Object[] reply = next("InfoProvider.onReceiveMessage");
        assertEquals(Arrays.asList(watchAddress, "hi phone", requestId),
                Arrays.asList(reply[0], ((Bundle) reply[1]).getSerializable("GDBundlePayLoad"), reply[3]));
    }

    @Test
    public void requestFromTheWatchReachesTheServerAndTheReplyGoesBack() throws Exception {
        authorizeWatch("k".getBytes());
        // The server's reply must carry the watch's own request id, w_1.
        sendFromWatch(IccJsonCodec.buildRequest("w_1", "com.example.echo", "1.0.0", "echo", "hi phone"), "w_1");
        Object[] request = next("ServiceListener.onReceiveMessage");
        String watchAddress = InterDeviceUtils.createSpecificNodeGDWearAddress(app.getPackageName(), watchId);
        assertEquals(Arrays.asList(watchAddress, "com.example.echo", "1.0.0", "echo"), Arrays.asList(request).subList(0, 4));

        controller.getServiceServer().replyTo(watchAddress, payload("hi watch"), ForegroundPreference.NoForegroundPreference, null, "w_1");
        Object[] data = next("InterDeviceControlCallbackInterface.onDataReceived");
        JSONObject reply = new JSONObject(new String(watch.decryptReceivedData(android.util.Base64.decode((String) data[2], 0))));
        assertEquals(Arrays.asList("w_1", "hi watch"), Arrays.asList(reply.get("id"), reply.get("result")));
    }

    private void sendActivationMessage(int id, String key, String value) throws Exception {
        Bundle message = new Bundle();
        message.putInt("interd_activation_messID", id);
        message.putString(key, value);
        message.putString("interd_sending_node", watchId);
        assertEquals(1, watchNode.sendMessageToNode(phone, "!interd_act", message));
        deliverStartedIntent("!interd_act");
    }

    /**
     * Activation messages the phone has sent, by message id, because several may be started before
     * any is read.
     */
    private final Map<Object, Map<?, ?>> activationMessages = new HashMap<>();

    /** @return a value of the phone's activation message (they may arrive together, and Robolectric hands out the last first) */
    private String activationMessage(int id, String key) throws Exception {
        // Collects every started activation intent for up to 5 s until the wanted id has arrived;
        // if it never arrives, get returns null and the read fails.
        for (int i = 0; i < 500 && !activationMessages.containsKey(id); i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(10);
            } else {
                assertEquals("!interd_act", intent.getData().getSchemeSpecificPart());
                Map<?, ?> message = (Map<?, ?>) intent.getSerializableExtra("com.solmetro.gt.icc.data");
                activationMessages.put(message.get("interd_activation_messID"), message);
            }
        }
        return (String) activationMessages.get(id).get(key);
    }

    @Test
    public void watchPairsWithThePhoneAfterTheUserConfirmsTheCodeAndBothHoldOneLinkKey() throws Exception {
        pairWatch(controller.getInterDeviceContainerControl());
    }

    @Test
    public void theUsersAnswerReachesThePairingThroughTheAuthAdapterToo() throws Exception {
        pairWatch(new InterDeviceAuthAdapter(app));
    }

    /**
     * The watch (initiator, played by the test with the project's SSP protocol) pairs with this phone's container;
     * the user's answer to the validation code goes to the responder.
     */
    private void pairWatch(UserValidationResponder responder) throws Exception {
        // The phone's device id, which the watch uses as its remote device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        connectWatch();
        InterDeviceSSPProtocol watchSsp = new InterDeviceSSPProtocol();
        watchSsp.createDHContainer();
        watchSsp.initLocalRandomNonce();
        watchSsp.setLocalDeviceId(watchId);
        watchSsp.setRemoteDeviceId("5e1f2a3b4c5d6e7f");

        // Message 0 exchanges public keys, message 1 brings the phone's commitment, and message 2
        // exchanges nonces; then the watch checks the commitment and computes the validation code.
        sendActivationMessage(0, "serverPublic", watchSsp.getLocalDHPublicKey());
        watchSsp.setRemoteDHPublicKey(activationMessage(0, "serverPublic"));
        watchSsp.setRemoteCommitment(activationMessage(1, "interd_commitment"));
        sendActivationMessage(2, "interd_nonce", watchSsp.getLocalNonce());
        watchSsp.setRemoteRandomNonce(activationMessage(2, "interd_nonce"));
        assertTrue(watchSsp.confirmCommitment());
        watchSsp.calculateValidationCode(true);
        // The phone prompts the user with the same code that the watch computed.
        assertEquals(watchSsp.getValidationCode(), next("MainContainer.promptUserValidation")[0]);

        // Confirming the code lets the phone send its DH commitment as message 3, and the watch
        // answers with its own.
        responder.userValidationCodeResponse(watchSsp.getValidationCode(),
                UserValidationCallback.ValidationResult.Success);
        watchSsp.setRemoteDHCommitment(activationMessage(3, "interd_dh_commitment"));
        assertTrue(watchSsp.confirmDHCommitment());
        watchSsp.computeDHCommitment();
        sendActivationMessage(3, "interd_dh_commitment", watchSsp.getLocalDHCommitment());

        Object[] result = next("MainContainer.handleActivationResult");
        watchSsp.calculateLinkKey(true);
        // Result: success, the link key both sides computed, code 0, and an activation policy for
        // the watch's node.
        assertEquals(Arrays.asList(true, watchSsp.getLinkKey(), 0), Arrays.asList(result).subList(0, 3));
        assertEquals(watchId, ((ActivationPolicy) result[3]).nodeId);
    }

    @Test
    public void aMessageWithoutAnnotationsGoesToTheWatch() throws Exception {
        connectWatch();
        String watchAddress = InterDeviceUtils.createSpecificNodeGDWearAddress(app.getPackageName(), watchId);
        // A message without annotations is sent to the watch address, and the send must return 1.
        assertEquals(1, new com.solmetro.gt.transport.sender.MessageSender(app).send(watchAddress, null, "sc2", "2", "FRONT", null));
    }
}
