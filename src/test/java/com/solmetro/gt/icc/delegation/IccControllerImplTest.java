package com.solmetro.gt.icc.delegation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.ReplyPreference.ForegroundPreference;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.ServiceServer;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.IccManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> fronts = new LinkedBlockingQueue<>();
    /** The container's files, as the listeners read and write them. */
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    private final Map<String, Integer> readOffsets = new HashMap<>();

    @Before
    public void startIcc() throws Exception {
        for (String[] f : new String[][] {{"ndkproxy.icc.IccManager", "instance"}, {"ndkproxy.icc.IccConnectionRegistry", "instance"},
                {"ndkproxy.icc.SessionRegistrar", "instance"}, {"interdevice_icc.InterDeviceManager", "instance"},
                {"icc.delegation.IccControllerImpl", "authDelegationClient"}, {"icc.delegation.IccControllerImpl", "authDelegationServer"}}) {
            Field field = Class.forName("com.solmetro.gt." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        ComponentName receiving = new ComponentName(app, "com.solmetro.salesforce1.IccReceivingActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiving);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiving, new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        IccManagerService service = Robolectric.setupService(IccManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IccManagerService.class), service.onBind(null));
        controller = new IccControllerImpl(app, fronts::add);
        FutureTask<ServiceClient> ready = new FutureTask<>(controller::getServiceClient);
        new Thread(ready).start();
        while (!ready.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        controller.getServiceClient().setListener(listener(InfoProvider.class));
        controller.getServiceServer().setListener(listener(ServiceListener.class));
    }

    /** A listener that answers as a GD app does (certificate, enterprise user 7, the container's files) and records the rest. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getEnterpriseUserNumber":
                    ((UserNumberHolder) args[0]).setValue(7);
                    return null;
                case "getServiceInfo":
                    ((ByteArrayBuffer) args[1]).append("certificate".getBytes(), 11);
                    if (args[3] != null) {
                        ((UserNumberHolder) args[3]).setValue(7);
                    }
                    return true;
                case "onReadyToSendAttachmentData":
                    byte[] content = files.get(args[2]).toByteArray();
                    int offset = readOffsets.getOrDefault(args[2], 0);
                    int n = Math.min(((UserNumberHolder) args[1]).getValue(), content.length - offset);
                    System.arraycopy(content, offset, args[0], 0, n);
                    readOffsets.put((String) args[2], offset + n);
                    ((UserNumberHolder) args[1]).setValue(n);
                    ((UserNumberHolder) args[3]).setValue(content.length);
                    return true;
                case "onReceiveAttachmentData":
                    files.computeIfAbsent((String) args[2], k -> new ByteArrayOutputStream()).write((byte[]) args[0], 0, (Integer) args[1]);
                    return true;
                case "onConnected":
                case "isEnterpriseUserMatch":
                    return true;
                default:
                    calls.add(new Object[] {type.getSimpleName() + "." + method.getName(), args});
                    return null;
            }
        });
    }

    /** Delivers the ICC intent the app started to the receiving activity, as Android does. */
    private void deliverStartedIntent(String type) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                assertEquals(type, intent.getData().getSchemeSpecificPart());
                Robolectric.buildActivity(IccActivity.class, intent).create();
                return;
            }
            Thread.sleep(10);
        }
        fail("no " + type + " intent started");
    }

    /** @return the arguments of the first recorded call of the listener method, waiting for it */
    private Object[] next(String call) throws Exception {
        for (int i = 0; i < 1000; i++) {
            for (Object[] c : calls) {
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
        String requestId = client.sendTo(app.getPackageName(), "com.example.echo", "1.0.0", "echo", payload("hello"), null,
                ForegroundPreference.NoForegroundPreference);
        deliverStartedIntent("CON_REQ");
        deliverStartedIntent("CON_RESP");

        Object[] request = next("ServiceListener.onReceiveMessage");
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.echo", "1.0.0", "echo"), Arrays.asList(request).subList(0, 4));
        assertEquals("hello", ((Bundle) request[4]).getSerializable("GDBundlePayLoad"));
        assertEquals(requestId, request[6]);
        assertEquals(requestId, next("InfoProvider.onMessageSent")[1]);

        controller.getServiceServer().replyTo((String) request[0], payload("hello back"), ForegroundPreference.NoForegroundPreference, null, requestId);
        Object[] reply = next("InfoProvider.onReceiveMessage");
        assertEquals(app.getPackageName(), reply[0]);
        assertEquals("hello back", ((Bundle) reply[1]).getSerializable("GDBundlePayLoad"));
        assertEquals(requestId, reply[3]);
    }

    @Test
    public void attachmentsTravelWithTheRequest() throws Exception {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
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
        assertTrue(received[0], received[0].startsWith("Inbox/" + app.getPackageName() + "/") && received[0].endsWith("/report.txt"));
        assertArrayEquals(report.toByteArray(), files.get(received[0]).toByteArray());
        assertEquals(report.size(), ((Long) next("ServiceListener.onAttachmentMetadata")[2]).intValue());
    }

    @Test
    public void bringToFrontRunsThePeersFrontHandlerAndStateListenersFollow() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        controller.addStateListener(state -> states.add(state.getState()));
        controller.getServiceClient().bringToFront(app.getPackageName());
        deliverStartedIntent("FRONT");
        assertEquals("1", fronts.poll(10, TimeUnit.SECONDS));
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
            client.sendTo("com.example.notinstalled", "com.example.echo", "1.0.0", "echo", null, null, ForegroundPreference.NoForegroundPreference);
            fail();
        } catch (ServicesException e) {
            assertEquals(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND, e.getErrorCode());
        }
        try {
            client.sendTo(app.getPackageName(), null, "1.0.0", "echo", null, null, ForegroundPreference.NoForegroundPreference);
            fail();
        } catch (ServicesException e) {
            assertEquals(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS, e.getErrorCode());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Delivers the delegate's response to the requesting side. The two containers' key tables are each process's own:
     * here both ends share one, so the requester's key, replaced meanwhile by the delegate's, is put back first.
     */
    private void deliverResponse(String type, Object requesterKey) throws Exception {
        Field field = IccManager.class.getDeclaredField("cryptoContainers");
        field.setAccessible(true);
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
        return ((Map<?, ?>) field.get(null)).get(app.getPackageName());
    }

    @Test
    public void delegateAuthorizesAndTheKeyArrivesDecrypted() throws Exception {
        byte[] authKey = "delegate-auth-key".getBytes();
        controller.getAuthDelegationServer().setListener((application, key, userNumber) -> {
            key.append(authKey, authKey.length);
            userNumber.setValue(7);
            return true;
        });
        controller.getAuthDelegationClient().setListener(listener(ErrorCallback.class));
        controller.getAuthDelegationClient().sendAuthRequest(app.getPackageName());
        Object key = requesterKey();
        deliverStartedIntent("CON_REQ");
        deliverResponse("CON_RESP", key);

        Object[] result = next("ErrorCallback.onAuthResult");
        assertArrayEquals(authKey, (byte[]) result[0]);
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
        assertEquals(Arrays.asList(null, app.getPackageName(), false, 403, "forbidden"), Arrays.asList(result));
    }

    @Test
    public void activationRequestIsAnsweredWithProvisioningIdAndPin() throws Exception {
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

        controller.getActivationDelegationServer().sendActResponse(app.getPackageName(), 0, "prov-42", "1234");
        deliverResponse("ACT_RESP", key);
        assertEquals(Arrays.asList(0, "prov-42", "1234", app.getPackageName(), true), Arrays.asList(next("response")));
    }
}
