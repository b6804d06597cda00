/*
 * Single shared messenger that encodes outgoing requests and replies as JSON, wraps them in
 * SendTask objects and queues them on a background transmit thread, while incoming blocks become
 * ReceiveTask objects queued on a separate receive thread. Each thread runs its tasks one at a
 * time in posting order. Listeners and the preference handler are read when a task is built, so
 * they must be set before the send or receive that needs them. A request can also be parked as
 * pending, then sent or failed later.
 */
package com.solmetro.gt.interdevice_icc.messaging;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.interdevice_icc.MessengerTaskSender;
import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessages.MessagePayload;
import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.Config;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.transport.sender.MessageSender;

import org.json.JSONException;

public class InterDeviceMessenger {

    /**
     * Created lazily by getInstance; the connection passed on later calls is ignored.
     */
    private static InterDeviceMessenger instance;

    /**
     * Only incremented by nextRequestId, so the first id number handed out is 1.
     */
    private int requestCounter;
    private MessageSender connection;
    private ServiceListener syncListener;
    private InfoProvider asyncListener;
    private Config preferenceHandler;
    /**
     * Started in the constructor before its looper is read, because getLooper returns null for a
     * thread that is not alive.
     */
    private HandlerThread txThread = new HandlerThread("InterDeviceDataTxThread", Process.THREAD_PRIORITY_BACKGROUND);
    private Messenger txMessenger;
    private HandlerThread rxThread;
    private Messenger rxMessenger;
    /**
     * Holds at most one parked request; setting a new one replaces the old one without notifying
     * anyone.
     */
    private MessagePayload pendingMessage;
    private static final String TAG = InterDeviceMessenger.class.getSimpleName();

    private int nextRequestId() {
        return ++requestCounter;
    }

    public final void setAsyncListener(InfoProvider listener) {
        this.asyncListener = listener;
    }

    public final void setPendingMessage(MessagePayload message) {
        this.pendingMessage = message;
    }

    public final boolean hasPendingMessage() {
        return this.pendingMessage != null;
    }

    /**
     * Expects a message to be pending. The slot is cleared before sending so a failure cannot
     * leave it set, and an encoding failure is reported to the async listener as error 500 with
     * the request id.
     */
    public final void sendPendingMessage(InterDeviceConnection connection) {
        MessagePayload message = this.pendingMessage;
        this.pendingMessage = null;
        try {
            this.sendRequest(connection, message.requestId.toString(), message.destinationAddress, message.command.toString(), message.service.toString(), message.operation.toString(), message.bundle, message.files, message.preference);
        } catch (ServicesException ex) {
            ex.printStackTrace();
            if (this.asyncListener != null) {
                this.asyncListener.onError(message.destinationAddress, 500, "Failure Encoding request", message.requestId.toString());
            }
        }
    }

    /**
     * Reports the parked request as a 500 connection failure; the slot is cleared only when an
     * async listener is set, otherwise the request stays pending.
     */
    public final void failPendingMessage() {
        if (this.pendingMessage != null && this.asyncListener != null) {
            this.asyncListener.onError(this.pendingMessage.destinationAddress, 500, "Failure Connecting to remote device", this.pendingMessage.requestId.toString());
            this.pendingMessage = null;
        }

    }

    public final void setSyncListener(ServiceListener listener) {
        this.syncListener = listener;
    }

    public final void setPreferenceHandler(Config handler) {
        this.preferenceHandler = handler;
    }

    /**
     * Joins user, command and the next counter value, e.g. user "u1" and command "get" as the
     * third id gives "u1_get_3".
     */
    public final String createRequestId(String userId, String command) {
        String requestId = String.format("%s_%s_%d", userId, command, this.nextRequestId());
        GTLog.log(16, TAG, "sendRequestTo requestID: " + requestId);

        return requestId;
    }

    /**
     * Synchronized so concurrent callers are serialized while encoding and posting. Only the
     * GDBundlePayLoad entry of the bundle is encoded, and a JSON failure becomes
     * SERVICES_INVALID_PARAMS. The preference must not be null because its ordinal is sent as the
     * front request type; the final true makes the task report through the async listener.
     */
    private synchronized String sendRequest(InterDeviceConnection connection, String requestId, String user, String command, String service, String operation, Bundle bundle, String[] filePaths, ReplyPreference.ForegroundPreference preference) throws ServicesException {
        Object object = null;
        if (bundle != null) {
            object = bundle.get("GDBundlePayLoad");
        }

        String json;
        try {
            json = IccJsonCodec.buildRequest(requestId, command, service, operation, object);
        } catch (JSONException ex) {
            GTLog.log(12, TAG, "sendRequestTo() caught JSON exception" + ex.getMessage() + "\n");
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }

        GTLog.log(16, TAG, "sendRequestTo jsonString: " + json);
        SendTask task = new SendTask(user, "!interd_data", requestId, json, filePaths, this.connection, this.asyncListener, this.syncListener, connection, preference.ordinal(), true);
        MessengerTaskSender.postTask(this.txMessenger, task);
        return requestId;
    }

    /**
     * Same encoding path as sendRequest, but builds a result body with no command, service or
     * operation, and its false flag makes the task report completion and errors through the sync
     * listener. Unlike sendRequest, it is not synchronized.
     */
    public final void sendReply(InterDeviceConnection connection, String user, Bundle bundle, ReplyPreference.ForegroundPreference preference, String[] filePaths, String requestId) throws ServicesException {
        GTLog.log(16, TAG, "replyTo requestID: " + requestId);
        Object object = null;
        if (bundle != null) {
            object = bundle.get("GDBundlePayLoad");
        }

        String json;
        try {
            json = IccJsonCodec.buildResult(requestId, object);
        } catch (JSONException ex) {
            GTLog.log(12, TAG, "replyTo() caught JSON exception" + ex.getMessage() + "\n");
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }

        GTLog.log(16, TAG, "replyTo jsonString: " + json);
        SendTask task = new SendTask(user, "!interd_data", requestId, json, filePaths, this.connection, this.asyncListener, this.syncListener, connection, preference.ordinal(), false);
        MessengerTaskSender.postTask(this.txMessenger, task);
    }

    /**
     * Hands one received block to the receive thread; messageType carries the block flag bits that
     * ReceiveTask decodes.
     */
    public final void dispatchReceive(InterDeviceConnection connection, String senderAddress, String requestId, String body, int messageType, String fileName, int preference) {
        ReceiveTask task = new ReceiveTask(senderAddress, "!interd_data", requestId, body, messageType, fileName, this.syncListener, this.asyncListener, this.preferenceHandler, connection, preference);
        MessengerTaskSender.postTask(this.rxMessenger, task);
    }

    private InterDeviceMessenger(MessageSender connection) {
        this.txThread.start();
        Looper txLooper = this.txThread.getLooper();
        this.txMessenger = new Messenger(new InterDeviceMessenger.MessageHandler(txLooper));
        this.rxThread = new HandlerThread("InterDeviceDataRxThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.rxThread.start();
        Looper rxLooper = this.rxThread.getLooper();
        this.rxMessenger = new Messenger(new InterDeviceMessenger.MessageHandler(rxLooper));
        this.connection = connection;
    }

    /**
     * The connection is used only on the first call, which also starts both threads.
     */
    public static InterDeviceMessenger getInstance(MessageSender connection) {
        if (instance == null) {
            instance = new InterDeviceMessenger(connection);
        }

        return instance;
    }

    /**
     * Runs any Runnable carried in a message's obj on the handler's looper thread; other messages
     * are only logged.
     */
    static final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            GTLog.log(16, InterDeviceMessenger.TAG, " handleMessage: " + msg + "\n");
            if (msg.obj != null && msg.obj instanceof Runnable) {
                ((Runnable)msg.obj).run();
            }

        }
    }
}
