/*
 * Routes secure traffic between this app and the copy of it on a connected remote node. A single
 * shared instance is built by getInstance. setup stores the IccManager, session and messenger,
 * registers with the hardware adaptor, then sets setupComplete so that adaptor callbacks blocked
 * in waitForSetup can go on. Authorisation is a handshake: processSendRequest builds a connection
 * and sends a numbered request, the peer checks it in processConReq and answers with signed,
 * encrypted data, and processConResp checks that answer against the same link key. Connections
 * live in one map keyed by node address. Outgoing messages wait as a pending message until the
 * peer answers control message 401 with 402.
 */
package com.solmetro.gt.interdevice_icc;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;

import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.policy.ActivationPolicy;
import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.ServerAuthListener;
import com.solmetro.gt.icc.Config;
import com.solmetro.gt.api.Container;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.api.MainContainer;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.api.SubContainer;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessenger;
import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessages;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.IccMessageHelper;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.protocol.ConnectRequest;
import com.solmetro.gt.protocol.ConnectResponse;
import com.solmetro.gt.protocol.IccResolution;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two callback interfaces at once, so the hardware adaptor and the send tasks it creates
 * both report back into the same shared state held here.
 */
public class InterDeviceManager implements
        InterDeviceControlCallbackInterface, InterDeviceResultCallback {
    private static final String LOG_TAG = InterDeviceManager.class
            .getSimpleName();

    /**
     * Holds the device address and library version of a sub container, as returned by
     * getContainerInfo.
     */
    public final class ContainerInfo {
        public String deviceAddress = null;
        public String libraryVersion = null;

        public ContainerInfo() {

        }

    }
    
    /**
     * Created lazily by getInstance, so the Context passed on the first call is the one kept for
     * the life of the process.
     */
    private static InterDeviceManager instance = null;
    private Context context = null;
    /**
     * Read and cleared by setup: when true, setup starts a sub container activation for
     * pendingActivationString before it marks setup complete.
     */
    private boolean pendingConnect = false;
    private String pendingActivationString = null;
    /**
     * Guarded by setupLock; waitForSetup blocks on it until setup sets it and calls notifyAll.
     */
    private boolean setupComplete = false;
    private Object setupLock = new Object();
    /**
     * Set when this side has asked IccManager to re-authorise after a 401 it could not verify;
     * processConResp clears it after a successful auth and then sends 402 so the peer can deliver
     * its queued data.
     */
    private boolean reauthRequired;
    /**
     * Limits onContainerAuthorized to one 403 prompt for each instance; it is also set when a 401
     * arrives from an unknown node on the main container side.
     */
    private boolean reauthPrompted = false;
    /**
     * Tracks the last node event so that repeated connect or disconnect callbacks are only logged
     * and do not change anything.
     */
    private NodeConnectionState connectionState = null;

    /**
     * Return a pre existing instance of InterDeviceManager if it exists or
     * create a new one if there isnt one
     * 
     * @param aContext
     * @return
     */
    public static InterDeviceManager getInstance(Context aContext) {
        // Only the first call builds the instance; later calls return it and ignore their aContext
        // argument.
        if (instance == null) {
            instance = new InterDeviceManager(aContext);
        }
        return instance;
    }

    /**
     * Return the singleton InterDeviceManager or null if it doesn't exist
     * 
     * @return
     */
    public static InterDeviceManager peekInstance() {
        // Returns null until getInstance has been called once, so callers can test for the manager
        // without creating it.
        return instance;
    }

    private InterDeviceManager(Context aContext) {
        context = aContext;
        // Every InterDeviceConnection is stored here under the address string it was added with;
        // all later lookups use exact string equality on that key.
        connections = new HashMap<String, InterDeviceConnection>();
        connectionState = new NodeConnectionState();
    }
    
    /*
     * private objects
     */

    private final class NodeConnectionState {
        /**
         * Starting at 0, which is neither connected nor disconnected, lets the first connect or
         * the first disconnect event both take effect.
         */
        private int state = 0;

        public NodeConnectionState() {
        }

        public final boolean isConnected() {
            return state == 1;
        }

        public final boolean isDisconnected() {
            return state == 2;
        }

        public final void markDisconnected() {
            state = 2;
        }

        public final void markConnected() {
            state = 1;
        }
    }

    private IccManager iccManager = null;
    private MessageSender session = null;
    private Messenger messenger = null;
    private MainContainer mainContainer = null;
    private SubContainer subContainer = null;
    private InterDeviceActivator activationControl = null;
    private InterDeviceMessenger deviceDataControl = null;
    private HashMap<String, InterDeviceConnection> connections = null;
    private AuthDelegateListener authDelegateListener = null;
    private InfoProvider clientListener = null;
    private ServiceListener serviceListener = null;

    /*
     * public methods
     */

    public final void setup(IccManager aIccManager, MessageSender aSession) {
        // Must run before any callback or send, since the messenger taken from iccManager here is
        // where every send task is posted; aIccManager must not be null.
        iccManager = aIccManager;
        session = aSession;
        messenger = iccManager.getMessenger();

        // Without the wearable framework, nothing is registered and setupComplete is left false on
        // this branch.
        boolean supported = InterDeviceHardwareAdaptor.getInstance(context)
                .isWearableFrameworkSupported();
        if (!supported) {
            GTLog.log(14,LOG_TAG,"Wearable Framework not linked to app so can't use InterDevice comms");
        } else {
            // Registers this object for node, data and control callbacks before the flags below
            // are set; those callbacks call waitForSetup and hold until setup finishes.
            InterDeviceHardwareAdaptor.getInstance(context).registerCallbackInterface(this);
            deviceDataControl = InterDeviceMessenger.getInstance(session);

            // Listeners given before setup are kept in fields by their setters and handed over
            // here; after setup the setters pass them straight to deviceDataControl.
            if (serviceListener != null)
                deviceDataControl.setSyncListener(serviceListener);
            if (clientListener != null)
                deviceDataControl.setAsyncListener(clientListener);

            // The config is passed on only when IccManager has one, so deviceDataControl keeps no
            // preference handler otherwise.
            Config config = iccManager.getConfig();
            if (config != null)
                deviceDataControl.setPreferenceHandler(config);

            if (supported) {
                // Runs a sub container activation that was requested before setup had the
                // messenger and session it needs, then drops the stored id so it is not run again.
                if (pendingConnect) {
                    pendingConnect = false;
                    processStartSubContainerActivation(pendingActivationString);
                    pendingActivationString = null; // done with it
                }
            }
            // Setting the flag and calling notifyAll under setupLock wakes every thread waiting in
            // waitForSetup.
            synchronized (setupLock) {
                GTLog.log(16,LOG_TAG,"setupInterDeviceManager() - setup completed");
                setupComplete = true;
                setupLock.notifyAll();
            }
            // Connecting comes last, so node callbacks that the connect may cause find setup
            // already complete.
            InterDeviceHardwareAdaptor.getInstance(context).connect(context);
        }
    }

    /**
     * Sends a 403 at most once for each instance, and only while the IccManager state reads 0, so
     * that peer apps already connected re-authorise against this container.
     */
    public final void onContainerAuthorized() {
        if (!reauthPrompted) {
            GTLog.log(16,LOG_TAG,"onContainerAuthorized() - prompt reauth of running connected apps");
            reauthPrompted = true;
            if (iccManager.getIccManagerState().getState() == 0) {
                sendEmptyControlMessage(403, "!!GDWEAR!!");
            }
        }
    }

    public final void setMainContainer(MainContainer aMainContainer) {
        this.mainContainer = aMainContainer;
    }

    public final void setAuthDelegateListener(AuthDelegateListener aListener) {
        this.authDelegateListener = aListener;
    }

    /**
     * Before setup, deviceDataControl is null and the listener is stored for setup to apply; after
     * setup it is forwarded at once.
     */
    public final void setServiceClientListener(InfoProvider aListener) {
        GTLog.log(16,LOG_TAG,"setServiceClientListener() - aListener = "+aListener+" DeviceDataControl = "+deviceDataControl);
        if (deviceDataControl != null) {
            deviceDataControl.setAsyncListener(aListener);
        } else {
            clientListener = aListener;
        }
    }

    /**
     * Same deferral as setServiceClientListener, for the synchronous listener.
     */
    public final void setServiceListener(ServiceListener aListener) {
        GTLog.log(16,LOG_TAG,"setServiceListener() - aListener = "+aListener+" DeviceDataControl = "+deviceDataControl);
        if (deviceDataControl != null) {
            deviceDataControl.setSyncListener(aListener);
        } else {
            serviceListener = aListener;
        }
    }
    
    /**
     * With no main container nothing forbids sub containers, so the answer is true; otherwise the
     * main container's policy decides.
     */
    public final boolean isSubContainerPermitted() {
        return (mainContainer != null ? mainContainer.allowsSubContainers()
                : true);
    }

    /**
     * Gives an empty string when there is no main container, so processConReq always has a value
     * to put into the JSON package.
     */
    private String retrieveContainerData(String aDeviceId) {
        return (mainContainer != null ? mainContainer.getPolicy(aDeviceId) : "");
    }

    /**
     * On the sub container side the policy is passed to the peer with sendUpdatePolicy; otherwise
     * it is stored in the main container, which must then be set.
     */
    private void sendPolicy(String aPolicy, String aAddress) {
        if (subContainer != null) {
            sendUpdatePolicy(aPolicy, aAddress);
        } else {
            mainContainer.setPolicy(aPolicy, aAddress);
        }
    }

    /**
     * Only a sub container knows its remote device id; on the main container side this logs and
     * returns null, which processSendRequest treats as no remote device.
     */
    private String getRemoteDeviceId() {
        String id = null;
        if (subContainer != null) {
            id = subContainer.getRemoteDeviceId();
            if (id == null) {
                GTLog.log(12,LOG_TAG,"getRemoteDeviceID ERROR remote deviceID not found");
            }
        } else {
            GTLog.log(12,LOG_TAG,"getRemoteDeviceID ERROR called on main container");
        }

        return id;
    }

    /**
     * The link key returned here is the secret used for every signature check and signature made
     * on a connection; the main container is asked first, and the key is null when the connection
     * has no remote id or neither container is set.
     */
    final String retrieveLinkKey(InterDeviceConnection aConnection) {
        String key = null;
        GTLog.log(16,LOG_TAG,"retrieveLinkKey()");

        String remoteId = aConnection.getRemoteDeviceId();
        if (remoteId != null) {
            if (mainContainer != null) {
                GTLog.log(16,LOG_TAG,"retrieveLinkKey MainContainer()");
                key = mainContainer.getLinkKey(remoteId);
            } else if (subContainer != null) {
                GTLog.log(16,LOG_TAG,"retrieveLinkKey SubContainer()");
                key = subContainer.getLinkKey(remoteId);
            }
        }

        return key;
    }

    /**
     * The main container is asked before the sub container; the result is null when neither is
     * set.
     */
    private String retrieveGDClientLibraryVersion() {
        String version = null;
        if (mainContainer != null) {
            GTLog.log(16,LOG_TAG,"retrieveGDClientLibraryVersion MainContainer()");
            version = mainContainer.getLibraryVersion();
        } else if (subContainer != null) {
            GTLog.log(16,LOG_TAG,"retrieveGDClientLibraryVersion SubContainer()");
            version = subContainer.getLibraryVersion();
        }

        return version;
    }

    /**
     * StringBuffer.toString does not return null, so info holds two empty strings when a sub
     * container is set and is null only when there is none.
     */
    public final ContainerInfo getContainerInfo() {
        ContainerInfo info = null;
        if (subContainer != null) {
            StringBuffer id = new StringBuffer();
            StringBuffer version = new StringBuffer();
            info = new ContainerInfo();
            info.deviceAddress = id.toString();
            info.libraryVersion = version.toString();
            if ((info.deviceAddress == null) || (info.libraryVersion == null)) {
                info = null;
            }
        }

        return info;
    }
    
    /**
     * Called when a remote node device connects
     * 
     * @param aDeviceId
     *            id of the remote node device
     */
    @Override
    public void onNodeConnected(String aDeviceId) {
        // Node callbacks may arrive on another thread before setup has run, so each one blocks
        // here first.
        waitForSetup();

        GTLog.log(16,LOG_TAG,"onNodeConnected");
        
        // Only the change from not connected to connected is recorded; a second connect in a row
        // is logged and ignored.
        if (!connectionState.isConnected()) {
            connectionState.markConnected();
        } else {
            GTLog.log(16,LOG_TAG,"GTWear onNodeConnected duplicate connect, not calling listener");
        }
    }

    /**
     * Called when a remote node device disconnects
     * 
     * @param aDeviceId
     *            id of the remote node device
     */
    @Override
    public void onNodeDisconnected(String aDeviceId) {
        waitForSetup();

        GTLog.log(16,LOG_TAG,"onNodeDisconnected");
        // A disconnect is recorded only once in a row; repeated disconnects are logged and
        // ignored.
        if (!connectionState.isDisconnected()) {
            connectionState.markDisconnected();
            if (authDelegateListener != null) {
                GTLog.log(16,LOG_TAG,"GTWear onNodeDisconnected calling listener");
            }
        } else {
            GTLog.log(16,LOG_TAG,"GTWear onNodeDisconnected duplicate disconnect, not calling listener");
        }
    }

    /**
     * Waits in slices of up to 3000 ms and re-checks the flag after each, so early wakeups and
     * swallowed interrupts do not let a caller through before setupComplete is true.
     */
    private void waitForSetup() {
        synchronized (setupLock) {           
            while (!setupComplete) {
                try {
                    setupLock.wait(3000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Called when data is received from a remote device
     * 
     * @param aDeviceId
     *            id of the remote node device
     */
    @Override
    public void onDataReceived(String aDeviceId, String aDestinationKey,
            String aDataTypeString, int aDataType,
            String aDestinationPackageName, int aIndex, int aSize) {

        waitForSetup();

        // aDeviceId is used directly as the map key here, so data is dispatched only if a
        // connection was stored under exactly that string.
        InterDeviceConnection connection = getInterDeviceConnection(aDeviceId);
        if (connection == null) {
            GTLog.log(12,LOG_TAG,"onDataReceived ( ) no remote device connection");
        } else {
            // Delivery and decoding are left to deviceDataControl, which receives the connection
            // so it can use that connection's keys.
            deviceDataControl.dispatchReceive(connection, aDeviceId,
                    aDestinationKey, aDataTypeString, aDataType,
                    aDestinationPackageName, aSize);
        }
    }

    /**
     * Called when an InterDevice policy message is received from a remote
     * device
     * 
     * @param aDeviceId
     *            remote device id
     * @param aMessage
     *            base64 encoded, encrypted policy data
     */
    @Override
    public void onPolicyMessageReceived(String aDeviceId, String aMessage) {
        // The connection must exist and report itself connected; otherwise the policy message is
        // dropped after a log line.
        InterDeviceConnection connection = getInterDeviceConnection(aDeviceId);
        GTLog.log(16,LOG_TAG,"onPolicyMessageReceived ( )");
        if ((connection == null) || (!connection.isConnected())) {
            GTLog.log(16,LOG_TAG,"onPolicyMessageReceived - No current connection");
        } else {
            // The message arrives Base64 encoded and is decrypted with this connection's key; a
            // null or empty result is dropped without a log line.
            byte[] encrypted = Base64.decode(aMessage, Base64.DEFAULT);
            byte[] bytes = connection.decryptReceivedData(encrypted);
            if ((bytes == null) || (bytes.length == 0)) {
            } else {
                // Decodes with the platform default charset, the same way the sending side turns
                // strings into bytes.
                String policy = new String(bytes);
                sendPolicy(policy, aDeviceId);
            }
        }
    }

    /**
     * The map must hold an Integer under the type key, or the cast and unboxing fail; payload and
     * sending node may be absent and then reach onControlMessageReceived as null.
     */
    public final void processIntentControlMessage(Map<String, Object> aControlMessage) {
        waitForSetup();
        int aType = ((Integer) aControlMessage
                .get("interd_Control_Message_Type"))
                .intValue();
        String aPayload = (String) aControlMessage
                .get("interd_Control_Message_Payload");
        String aSendingNode = (String) aControlMessage
                .get("interd_sending_node");

        GTLog.log(16,LOG_TAG,"intentControlMessageReceived, messageType = "+aType);

        // Control messages that come by intent are allowed to act on a locked sub container, which
        // decides the 401 signature mismatch branch below.
        onControlMessageReceived(aType, aPayload, aSendingNode, true);
    }

    /**
     * Returns true when the message was handled and false when a locked container refused it; the
     * main container's lock is checked first, then the sub container's.
     */
    @Override
    public boolean onControlMessageReceived(int aMessage, String aPayload,
            String aSendingAddress, boolean lockedContainerRequestAllowed) {
        boolean locked = false;
        waitForSetup();

        GTLog.log(16,LOG_TAG,"onControlMessageReceived, messageType = "+aMessage);

        if (mainContainer != null) {
            if (mainContainer.isLocked()) {
                GTLog.log(16,LOG_TAG,"onControlMessageReceived, Container locked cannot process ");
                locked = true;
            }
        } else if (subContainer != null) {
            locked = subContainer.isLocked();
            GTLog.log(16,LOG_TAG,"onControlMessageReceived, SubContainer lock state = "+locked);
            if (locked) {
                GTLog.log(16,LOG_TAG,"onControlMessageReceived, Container locked cannot process ");
            }
        }

        if (!locked) {
            // Connections are stored under an address built from a package name and a node id, so
            // the same form is rebuilt here from this app's package and the sender's node.
            String entry = InterDeviceUtils.createSpecificNodeGDWearAddress(
                    context.getPackageName(), aSendingAddress);
            InterDeviceConnection connection = getInterDeviceConnection(entry);

            switch (aMessage) {
            // 401 means the peer asks whether this container is unlocked and can take data. A 402
            // reply tells it to send its pending message.
            case 401:
                // The connection must exist and belong to the node that sent the message;
                // otherwise the else branch below starts re-authorisation.
                if ((connection != null)
                        && (aSendingAddress.equals(connection
                                .getRemoteDeviceId()))) {
                    // A payload that passes the link key signature check is enough to reply 402
                    // straight away, addressed to the connection's own package and node.
                    if ((aSendingAddress.equals(connection.getRemoteDeviceId()))
                            && (connection.verifyRemoteContainerSignature(aPayload))) {
                        // verified
                        GTLog.log(16,LOG_TAG,"onControlMessageReceived, connection validated ");
                        sendEmptyControlMessage(
                                402,
                                InterDeviceUtils
                                        .createSpecificNodeGDWearAddress(
                                                connection.getPackageName(),
                                                connection.getRemoteDeviceId()));

                    } else {
                        // sig mismatch
                        if (!connection
                                .verifyRemoteContainerSignature(aPayload)) {
                            if ((subContainer != null)
                                    && lockedContainerRequestAllowed) {
                                GTLog.log(16,LOG_TAG,"onControlMessageReceived, connection unlocked ");
                                sendEmptyControlMessage(
                                        402,
                                        InterDeviceUtils
                                                .createSpecificNodeGDWearAddress(
                                                        connection
                                                                .getPackageName(),
                                                        connection
                                                                .getRemoteDeviceId()));
                            } else {
                                // The sub container starts a new connection request through
                                // IccManager and sets reauthRequired, so a later successful
                                // processConResp sends 402.
                                if (subContainer != null) {
                                    GTLog.log(16,LOG_TAG,"onControlMessageReceived, re-auth required as validation mismatch ");
                                    try {
                                        iccManager
                                                .sendConnectionRequest("!!GDWEAR!!"
                                                        + context
                                                                .getPackageName(),
                                                        false, true, false,
                                                        null, null);
                                    } catch (ServicesException e) {
                                        GTLog.log(12,LOG_TAG," reauth request failed error = "+e.toString());
                                    }
                                    reauthRequired = true;
                                } else {
                                    // The main container cannot start the request itself, so it
                                    // asks the peer with 403 to re-authorise.
                                    GTLog.log(16,LOG_TAG,"onControlMessageReceived, connection re-auth required ");
                                    sendEmptyControlMessage(
                                            403,
                                            InterDeviceUtils
                                                    .createSpecificNodeGDWearAddress(
                                                            context.getPackageName(),
                                                            aSendingAddress));
                                }
                            }
                        }
                    }
                } else {
                    // No connection is known for this node. The sub container re-authorises
                    // itself, and the main container sends 403 and sets reauthPrompted so that
                    // onContainerAuthorized does not send a second prompt.
                    GTLog.log(16,LOG_TAG,"onControlMessageReceived, re-auth required ");
                    if (subContainer != null) {
                        try {
                            iccManager
                                    .sendConnectionRequest("!!GDWEAR!!"
                                            + context.getPackageName(), false,
                                            true, false, null, null);
                        } catch (ServicesException e) {
                            GTLog.log(12,LOG_TAG," reauth request failed error = "+e.toString());
                        }
                        reauthRequired = true;
                    } else {
                        GTLog.log(16,LOG_TAG,"onControlMessageReceived, prompt re-auth ");
                        reauthPrompted = true;
                        sendEmptyControlMessage(
                                403,
                                InterDeviceUtils.createSpecificNodeGDWearAddress(
                                        context.getPackageName(), aSendingAddress));
                    }
                }
                break;

            // 402 means the peer is unlocked; any message queued by sendInterDeviceMessage is now
            // sent over this node's connection.
            case 402:
                if (deviceDataControl.hasPendingMessage()) {
                    deviceDataControl.sendPendingMessage(connection);
                }
                break;

            // 403 means the peer asks this side to authorise again; a failure to send the request
            // is only printed.
            case 403:
                try {
                    iccManager.sendConnectionRequest("!!GDWEAR!!"
                            + context.getPackageName(), false, true, false,
                            null, null);
                } catch (ServicesException e) {
                    e.printStackTrace();
                }
                break;

            // Any other type, including 400, gets no handling here and the method still returns
            // true when unlocked.
            default:
                break;
            }
        }

        // A locked container reports false so that the caller knows the message was not acted on.
        return !locked;
    }

    /**
     * Sends control message 400 with the prompt text in the bundle, so the peer can show it before
     * sub container activation starts.
     */
    public final void sendPromptUserStartSubContainerActivationMessage(
            String aNodeID, String aPrompt) {
        GTLog.log(16,LOG_TAG,"sendPromptUserStartSubContainerActivationMessage");
        Bundle bundle = new Bundle();
        bundle.putString(
                "interd_Control_Message_PromptString",
                aPrompt);
        sendControlMessage(
                400,
                aNodeID, bundle);
    }

    /**
     * Gives a readable name for each of the four control message types, used only in log lines.
     */
    private static String controlMessageName(int aControlMessage)
    {
    	String returnValue = null;
        switch (aControlMessage) {
            case 401:
            	returnValue = "CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED";
            	break;
            case 402:
            	returnValue = "CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED";
            	break;
            case 400:
            	returnValue = "CONTROL_MESSAGE_PROMPT_ACTIVATION_START";
            	break;
        	case 403:
        		returnValue = "CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED";
        		break;
            default:
            	returnValue = "Unknown Control Message";
            	break;
        }
        return returnValue;
    }
    
    /**
     * The type always goes into the bundle under the key that processIntentControlMessage reads.
     * The send task gets this object as its result callback, so failures come back through
     * onCommandResult or onMessageAcknowledgementError.
     */
    private void sendControlMessage(int aControlMessage, String aNodeId,
            Bundle aBundle) {
        GTLog.log(16,LOG_TAG,"sendControlMessage aControlMessage = "+controlMessageName(aControlMessage));
        aBundle.putInt(
                "interd_Control_Message_Type",
                aControlMessage);
        // Only 401 asks for delivery to be confirmed, since the pending message depends on it
        // arriving.
        if (aControlMessage == 401) {
            aBundle.putBoolean("interd_ensure_received",
                    true);
        }

        // The connection may be null if none was stored under aNodeId; the task is built and
        // posted either way.
        InterDeviceConnection aConnection = getInterDeviceConnection(aNodeId);
        InterDeviceSendControlTask task = new InterDeviceSendControlTask(
                aNodeId, "!interd_control", aBundle,
                session, aConnection, this);
        MessengerTaskSender.postTask(messenger, task);
    }

    /**
     * A fresh Bundle is made for each call, so control messages never share bundle state.
     */
    private void sendEmptyControlMessage(int aControlMessage, String aNodeId) {
        sendControlMessage(aControlMessage, aNodeId, new Bundle());
    }

    /**
     * Prompt the end user to accept the validation code provided by the remote
     * device
     * 
     * @param aValidationCode
     *            the code
     */
    public final void promptUserToAcceptValidationCode(String aValidationCode) {
        GTLog.log(16,LOG_TAG,"promptUserToAcceptValidationCode");
        
        // The main container is prompted when set, otherwise the sub container; with neither set
        // the code is dropped.
        if (mainContainer != null) {
            mainContainer.promptUserValidation(aValidationCode);
        } else if (subContainer != null) {
            subContainer.promptUserValidation(aValidationCode);
        }
    }

    /**
     * pass the result of the activation on to the container
     * 
     * @param aSuccess
     *            true if activation was successful
     * @param aMessage
     *            the message to convey
     * @param aContactType
     * @param aActivationPolicy
     *            the activation policy
     */
    public final void activationResult(boolean aSuccess, String aMessage,
            int aContactType, ActivationPolicy aActivationPolicy) {
        // Ignored unless an activation is running. The activator is reset and cleared before the
        // container is told, so a later activation message builds a new one.
        GTLog.log(16,LOG_TAG,"activationResult");
        if (activationControl != null) {
            activationControl.reset();
            activationControl = null;
            if (mainContainer != null) {
                mainContainer.handleActivationResult(aSuccess, aMessage,
                        aContactType, aActivationPolicy);
                // On success the activation id from the policy is stored with 0 as its second
                // argument, so aActivationPolicy must not be null when aSuccess is true.
                if (aSuccess) {
                    mainContainer.setActivationCode(aActivationPolicy.activationId, 0);
                }
            } else if (subContainer != null) {
                subContainer.handleActivationResult(aSuccess, aMessage,
                        aContactType, aActivationPolicy);
                if (aSuccess) {
                    subContainer.setActivationCode(aActivationPolicy.activationId,
                            0);
                }
            }
        }
    }

    /**
     * Builds the activator with the last flag true, marking this side as the one that starts;
     * processSubContainerActivation passes false.
     */
    private void processStartSubContainerActivation(String aDeviceId) {
        GTLog.log(16,LOG_TAG,"processStartSubContainerActivation()");
        activationControl = new InterDeviceActivator(messenger, session, this,
                true);
        activationControl.startActivation(aDeviceId);
    }

    /**
     * the user entered a code, send it to the activator
     * 
     * @param aDeviceId
     *            the remote device id
     * @param aResult
     *            the result of the user validation
     */
    public final void userValidationCodeResponse(String aDeviceId,
            UserValidationCallback.ValidationResult aResult) {
        GTLog.log(16,LOG_TAG,"userValidationCodeResponse() response ="+aResult);
        // Assumes an activator is already running; it is set only by the two activation methods
        // above and cleared by activationResult.
        activationControl.onUserValidation(aDeviceId, aResult);
    }

    /**
     * An activation message that arrives with no activator running means the peer started it, so a
     * non-initiating activator is built before the message is handed on.
     */
    public final boolean processSubContainerActivation(String aDeviceId,
            String aType, Map<String, Object> aData) {
        if (activationControl == null) {
            GTLog.log(16,LOG_TAG,
                    "processSubContainerActivation() - Non initiating Device, Activation message received start GDWearActivationControl");
            activationControl = new InterDeviceActivator(messenger, session,
                    this, false);
        }

        return activationControl.onMessageReceived(aDeviceId, aType, aData);
    }

    /**
     * Sends the update policy message to the remote device
     * 
     * @param aData
     *            the policy data
     * @param aDestinationId
     *            the address of the remote device
     */
    public final void sendUpdatePolicy(String aData, String aDestinationId) {
        // aDestinationId is also the key for the connection lookup; with no match the policy is
        // not sent.
        GTLog.log(16,LOG_TAG,"sendUpdatePolicy() specific address ");

        InterDeviceConnection aConnection = getInterDeviceConnection(aDestinationId);
        if (aConnection == null) {
            GTLog.log(16,LOG_TAG,"sendUpdatePolicy ( ) no remote device connection for specific message");
        } else {
            // The policy goes under the body key with type "!interd_policy"; onCommandResult logs
            // any result other than 1 for this type.
            Bundle bundle = new Bundle();
            bundle.putString("interd_policy_body", aData);
            InterDeviceSendControlTask task = new InterDeviceSendControlTask(
                    aDestinationId, "!interd_policy",
                    bundle, session, aConnection, this);
            MessengerTaskSender.postTask(messenger, task);
        }
    }

    /**
     * Answers a peer's connection request. Each check failure sends an auth error and returns at
     * once. Success sends an IccResolution whose map holds this side's DH public key and an
     * encrypted package. The method returns true on every path.
     */
    public final boolean processConReq(ServerAuthListener aAuthorizer,
            String aPackageName, String aAppKey, String aConnectionKey,
            Map<String, Object> aData) {
        GTLog.log(16,LOG_TAG,"processConReq("+aPackageName+") IN (((((((((((((((((((((\n");

        byte[] clientPublic;
        byte[] authKey;
        boolean enterpriseUserMatch;
        byte[] securePackage;

        // Stays the bare package name until the request is known to carry a server public key;
        // from then on errors and the reply go to the node-specific address.
        String address = aPackageName;

        GTLog.log(16,LOG_TAG,"processConReq() annotations.size()="+aData.size());
        GTLog.log(16,LOG_TAG,"processConReq() annotations.toString()="+aData.toString());

        ConnectRequest cr = ConnectRequest.fromMap(aData);

        HashMap<String, Object> returnMap = new HashMap<String, Object>(4);
        boolean result = true;

        GTLog.log(16,LOG_TAG,"processConReq\n");
        // A missing or false authorize flag gives a 503 error, and then execution falls through to
        // the final send with an empty return map.
        if ((cr.authorize == null) || (!cr.authorize)) {
            // no authorization possible
            IccMessageHelper
                    .sendAuthError(
                            session,
                            aPackageName,
                            aAppKey,
                            aConnectionKey,
                            503,
                            "Auth delegation currently unavailable", false);
        } else {
            // we have a authorization to process
            if (cr.serverPublic == null) {
                IccMessageHelper.sendAuthError(session, aPackageName, aAppKey,
                        aConnectionKey,
                        400,
                        "missing parameters", false);
                return result;
            } else {

                address = InterDeviceUtils.createSpecificNodeGDWearAddress(
                        aPackageName, cr.sendingNode);

                // Policy can forbid sub containers; the request is then refused with code 507
                // before any connection is made.
                if (!isSubContainerPermitted()) {
                    IccMessageHelper.sendAuthError(
                            session,
                            address,
                            aAppKey,
                            aConnectionKey,
                            507,
                            "IT Admin not allowed Sub Containers", false);
                    return result;
                } else if (aAuthorizer != null) {
                    // A new connection with a fresh DH key pair is made for each request and
                    // stored under the node address before the checks below, so it stays in the
                    // map even when a later check fails.
                    InterDeviceConnection connection = new InterDeviceConnection(
                            aPackageName, false);
                    connection.setRemoteDeviceId(cr.sendingNode);
                    connection.createDhContainer();
                    clientPublic = connection.getDhContainer();

                    addInterDeviceConnection(address, connection);

                    // The sequence number must carry a valid signature under the link key, or the
                    // request is refused as not authentic.
                    if (!connection.verifySequenceNumberSignature(
                            cr.sequenceNumberKey, cr.sequenceNumberHashKey,
                            retrieveLinkKey(connection))) {
                        // fail this request
                        GTLog.log(12,LOG_TAG,
                                "processConReq(): Error SequenceNumber sequence not authentic\n");
                        IccMessageHelper
                                .sendAuthError(
                                        session,
                                        address,
                                        aAppKey,
                                        aConnectionKey,
                                        403,
                                        "None Authentic Sequence Number", false);
                        return result;
                    } else {
                        // Replay check against the last number stored for this node: with 5
                        // stored, a request carrying 5 is refused and one carrying 6 is accepted
                        // and stored. mainContainer must be set here.
                        int storedSequenceNumber = mainContainer
                                .getSequenceNumber(cr.sendingNode);
                        if (storedSequenceNumber >= cr.sequenceNumberKey) {
                            // fail this request
                            GTLog.log(12,LOG_TAG,
                                            "processConReq(): Error SequenceNumber signature not valid, out of sequence\n");
                            IccMessageHelper
                                    .sendAuthError(
                                            session,
                                            address,
                                            aAppKey,
                                            aConnectionKey,
                                            403,
                                            "None Authentic Sequence Number",
                                            false);
                            return result;
                        } else {
                        	// store the sequenceID so we can detect a replay attack
                        	mainContainer.setSequenceNumber(cr.sendingNode,cr.sequenceNumberKey);

                            // A peer library that sends no version is refused through
                            // rejectIncompatibleClient only; no auth error goes back to the peer.
                            if ((cr.clientLibraryKey == null)
                                    || (cr.clientLibraryHashKey == null)) {
                                // incompatible GDLibrary on remote device fail
                                // this request
                                GTLog.log(12,LOG_TAG,
		                            "processConReq(): Error GDClientLibraryVersion missing from request, not compatible GD SDK version\n");
                                if (mainContainer != null) {
                                    mainContainer.rejectIncompatibleClient();
                                }
                                return result;
                            } else {
                                // The version string must be signed under the link key, so it
                                // cannot be swapped in transit.
                                if (!connection
                                        .verifyGdClientLibraryVersion(
                                                cr.clientLibraryKey,
                                                cr.clientLibraryHashKey,
                                                retrieveLinkKey(connection))) {
                                    GTLog.log(12,LOG_TAG,
                                    "processConReq(): Error GDClientLibraryVersion not authentic\n");
                                    IccMessageHelper
                                            .sendAuthError(
                                                    session,
                                                    address,
                                                    aAppKey,
                                                    aConnectionKey,
                                                    114,
                                                    "None Authentic Client Library Version",
                                                    false);
                                    return result;
                                } else {                                    
                                    // The local library version is kept on the connection and must
                                    // equal the peer's string exactly; the same value is later
                                    // sent back and checked by processConResp.
                                    connection.setGdClientVersion(retrieveGDClientLibraryVersion());
                                    String transmitVersion = connection.getGdClientVersion();
                                    if (!transmitVersion
                                            .equals(cr.clientLibraryKey)) {
                                        GTLog.log(12,LOG_TAG,
                                        "processConReq(): Error received GDClientLibraryVersion does not match local GDLibraryVersion\n");
                                        IccMessageHelper
                                                .sendAuthError(
                                                        session,
                                                        address,
                                                        aAppKey,
                                                        aConnectionKey,
                                                        114,
                                                        "None Compatible Client Library Version",
                                                        false);
                                        return result;
                                    } else {
                                        // The authoriser fills the buffer with the auth key and
                                        // the holder with the local user number, which starts at
                                        // 0.
                                        ByteArrayBuffer buffer = new ByteArrayBuffer();
                                        UserNumberHolder holder = new UserNumberHolder(
                                                0);

                                        if (!aAuthorizer.onAuthRequest(aAppKey,
                                                buffer, holder)) {
                                            // fail this request forbidden
                                            IccMessageHelper.sendAuthError(
                                                    session,
                                                    address,
                                                    aAppKey,
                                                    aConnectionKey,
                                                    403,
                                                    "forbidden", false);
                                            GTLog.log(12,LOG_TAG,"processConReq: "
                                                    + address + " is forbidden.\n");
                                            return result;
                                        } else {

                                            Integer userNumber = 0;
                                            enterpriseUserMatch = false;
                                            // A match needs both numbers to be present and equal;
                                            // a request with no user number gives false.
                                            if (cr.enterpriseUserNumber != null) {
                                                enterpriseUserMatch = integersEqual(
                                                        holder.getValue(),
                                                        cr.enterpriseUserNumber);
                                            }

                                            authKey = buffer.toByteArray();

                                            // The peer's DH public key is set first and only then
                                            // checked against its signature; either failure gives
                                            // code 500.
                                            if (!connection
                                                    .setDhRemotePublicKey(cr.serverPublic)) {
                                                GTLog.log(12,LOG_TAG,
                                                        "processConReq(): Failure to set RemotePublicKey\n");
                                                IccMessageHelper
                                                        .sendAuthError(
                                                                session,
                                                                address,
                                                                aAppKey,
                                                                aConnectionKey,
                                                                500,
                                                                "Failed to set remotePublicKey",
                                                                false);
                                                return result;
                                            } else {
                                                if (!connection
                                                        .verifyRemotePublicKeySignature(
                                                                cr.serverPublicHash,
                                                                cr.serverPublic,
                                                                retrieveLinkKey(connection))) {

                                                    GTLog.log(12,LOG_TAG,
                                                            "processConReq(): Remote PublicKey verification failed\n");
                                                    IccMessageHelper
                                                            .sendAuthError(
                                                                    session,
                                                                    address,
                                                                    aAppKey,
                                                                    aConnectionKey,
                                                                    500,
                                                                    "remote public key verification failed",
                                                                    false);
                                                    return result;
                                                } else {
                                                    // The auth key is Base64 encoded into a JSON package
                                                    // along with the policy for the remote device and
                                                    // the signed library version.
                                                    String dataToSend = null;
                                                    byte[] bytesToSend = authKey;
                                                    String authKeyString = new String(
                                                            Base64.encode(
                                                                    bytesToSend,
                                                                    Base64.DEFAULT));

                                                    try {
                                                        JSONObject object = new JSONObject();
                                                        object.put("authKey",
                                                                authKeyString);
                                                        object.put(
                                                                "interd_subcontainer_policy",
                                                                retrieveContainerData(connection
                                                                        .getRemoteDeviceId()));
                                                        String gdClientLibraryVersion = connection
                                                                .getGdClientVersion();
                                                        object.put(
                                                                "clientLibraryKey",
                                                                gdClientLibraryVersion);
                                                        object.put(
                                                                "clientLibraryHashKey",
                                                                connection
                                                                        .getGdClientLibraryVersionSignature(
                                                                                retrieveLinkKey(connection),
                                                                                gdClientLibraryVersion));

                                                        dataToSend = object
                                                                .toString();
                                                    } catch (JSONException e) {
                                                        GTLog.log(12,LOG_TAG,
                                                        "processConReq(): JSON exception: "+ e.getMessage() + "\n");
                                                        IccMessageHelper
                                                                .sendAuthError(
                                                                        session,
                                                                        address,
                                                                        aAppKey,
                                                                        aConnectionKey,
                                                                        500,
                                                                        "failed to create package",
                                                                        false);
                                                        return result;
                                                    }

                                                    // Encrypted with this connection's key, so only the
                                                    // peer that holds the matching DH key can open it in
                                                    // processConResp.
                                                    securePackage = connection
                                                            .encryptDataToSend(dataToSend
                                                                    .getBytes());

                                                    // create the return values
                                                    returnMap
                                                            .put("clientPublic",
                                                                    clientPublic);
                                                    returnMap
                                                            .put("clientPublicHash",
                                                                    connection
                                                                            .getDhLocalPublicKeySignature(retrieveLinkKey(connection)));
                                                    returnMap.put(
                                                            "securePackage",
                                                            securePackage);
                                                    returnMap
                                                            .put("enterpriseUserMatch",
                                                                    enterpriseUserMatch);
                                                    returnMap.put(
                                                            "sequenceNumberKey",
                                                            cr.sequenceNumberKey);
                                                    returnMap
                                                            .put("sequenceNumberHashKey",
                                                                    connection
                                                                            .getSequenceNumberSignature(
                                                                                    retrieveLinkKey(connection),
                                                                                    cr.sequenceNumberKey));
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }

        // pass the return values back through the resolution
        IccResolution res = new IccResolution(true, aAppKey,
                aConnectionKey, null, null, address);
        // Reached after success and after the two fall-through cases, the 503 refusal and a null
        // authoriser, in which returnMap is empty.
        session.send(address, res, "sc2", "2",
                "!interd_con_resp", returnMap);

        GTLog.log(16,LOG_TAG,"processConReq() OUT )))))))))))))))))))))))))))))\n");

        return result;
    }

    /**
     * Handle a response to be delivered to any package awaiting a resolution on
     * a connection being established
     * 
     * @param aAuthDelegationClientListener
     *            the client listener which will process the response
     * @param aPackageName
     *            the package name for the container/app
     * @param aData
     *            the delegated data
     */
    public final void processConResp(ErrorCallback aAuthDelegationClientListener,
            String aPackageName, Map<String, Object> aData) {
        // Starting side of the handshake: checks the peer's answer to a request made by
        // processSendRequest, then passes the auth key or the failure to the listener.
        GTLog.log(16,LOG_TAG,"processConResp("+aPackageName+") IN\n");

        byte[] bytes = null;
        byte[] authKey = null;
        
        ConnectResponse cr = ConnectResponse.fromMap(aData);

        // An error from the peer reaches the listener only when it is marked as an auth error and
        // a listener is given.
        if (cr.errorCode != null) {
            GTLog.log(12,LOG_TAG,"processConResp(): error received:" + cr.errorCode + " : "+ cr.errorMessage + "\n");
            if (cr.authError && (aAuthDelegationClientListener != null)) {
                aAuthDelegationClientListener.onAuthResult(null, aPackageName, false, cr.errorCode.intValue(), cr.errorMessage);
            }
        } else {
            // The fields present decide the kind of response; one response can count as both auth
            // and connection.
            if ((cr.clientPublic != null) && (cr.securePackage != null)) {
                GTLog.log(16,LOG_TAG, "processConResp(" + aPackageName + ") auth request\n");
                cr.authResponse = true;
            }
            if ((cr.serverCert != null) && (cr.port != null)) {
                GTLog.log(16,LOG_TAG, "processConResp(" + aPackageName + ") connection request\n");
                cr.connectionResponse = true;
            }
            if ((!cr.authResponse) && (!cr.connectionResponse)) {
                GTLog.log(12,LOG_TAG, "processConResp(" + aPackageName + ") ERROR: neither auth or connection!\n");
            } else {

                // create the address of the remote device
                String address = aPackageName;
                // Only auth responses are handled; a response that is only a connection response
                // just logs and leaves.
                if (cr.authResponse) {
                    address = InterDeviceUtils.createSpecificNodeGDWearAddress(
                            aPackageName, cr.sendingNode);
                    if ((cr.clientPublic == null) || (cr.securePackage == null)) {
                        if (aAuthDelegationClientListener != null) {
                            GTLog.log(12,LOG_TAG, 
                                    "processConResp() - "+ address + " failed with code:" + 
                                    cr.errorCode);
                            aAuthDelegationClientListener.onAuthResult(null,
                                    address, false, cr.errorCode.intValue(),
                                    null);
                        }
                        return;
                    } else {
                        GTLog.log(14,LOG_TAG,"processConResp() - authDelegationClientListener ="
                                + aAuthDelegationClientListener + "\n");
                        // processSendRequest stored the connection under this same package plus
                        // node address, which ties the answer to the request.
                        InterDeviceConnection connection = getInterDeviceConnection(address);
                        // With no listener nothing more is done, since every result below is
                        // reported through it.
                        if ((aAuthDelegationClientListener != null)
                                && (cr.securePackage != null)
                                && (cr.clientPublic != null)) {
                            GTLog.log(14,LOG_TAG,"processConResp() - application key =" + address + "\n");
                            if (connection == null) {
                                GTLog.log(14,LOG_TAG,"processConResp() - no DH container\n");
                                return;
                            }
                            // validate the remote public key signature
                            if (!connection.verifyRemotePublicKeySignature(
                                    cr.clientPublicHash, cr.clientPublic,
                                    retrieveLinkKey(connection))) {
                                GTLog.log(12,LOG_TAG,"processConResp(): Remote PublicKey verification failed\n");
                                aAuthDelegationClientListener.onAuthResult(null, address, false, -1,"Remote PublicKey verification failed");
                                return;
                            } else {
                                // The answer must come from the node the request was sent to.
                                if (!connection.getRemoteDeviceId().equals(
                                        cr.sendingNode)) {
                                    GTLog.log(12,LOG_TAG,"processConResp(): Error Received Message from a different device than one which was sent\n");
                                    aAuthDelegationClientListener.onAuthResult(null,address, false, -1,"Remote Message Received from Wrong device");
                                    return;
                                } else {
                                    if (!connection.verifySequenceNumberSignature(
                                            cr.sequenceNumber,
                                            cr.sequenceNumberHash,
                                            retrieveLinkKey(connection))) {
                                        // fail this request
                                        GTLog.log(12,LOG_TAG,"processConResp(): Error SequenceNumber sequence not authentic\n");
                                        aAuthDelegationClientListener.onAuthResult(null,address, false, -1,"Remote Auth SequenceID not authentic");
                                        return;
                                    } else {
                                        // The echoed number must equal the one this side made:
                                        // with 6 stored, processSendRequest sent 7, so only an
                                        // answer carrying 7 is accepted.
                                        if (cr.sequenceNumber == connection
                                                .getAuthSequenceId()) {
                                            if (!connection.setDhRemotePublicKey(cr.clientPublic)) {
                                                GTLog.log(12,LOG_TAG,"processConResp(): Failed to set remote public key\n");
                                                aAuthDelegationClientListener.onAuthResult(null, address, false, -1, "failed to set remote public key");
                                                return;
                                            } else {
                                                // Setting the peer's key first gives this connection
                                                // the shared key needed to open the package.
                                                bytes = connection.decryptReceivedData(cr.securePackage);
                                                if (bytes == null) {
                                                    GTLog.log(12,LOG_TAG,"processConResp(): Failed to decrypt secure package\n");
                                                    aAuthDelegationClientListener.onAuthResult(null, address, false, -1, "Failed to decrypt secure package");
                                                    return;
                                                }

                                                // The version inside the package must equal the one
                                                // stored on the connection when the request was
                                                // made.
                                                String gdClientLibraryVersion = extractFromSecurePackage(bytes,"clientLibraryKey");
                                                if ((gdClientLibraryVersion == null)
                                                        || (!gdClientLibraryVersion
                                                                .equals(connection
                                                                        .getGdClientVersion()))) {
                                                    GTLog.log(12,LOG_TAG,"GDClientLibraryVersion does not match\n");
                                                    aAuthDelegationClientListener.onAuthResult(null, address, false,114,"version of GD Client Library does not match");
                                                    return;
                                                } else {
                                                    authKey = IccMessageHelper.extractAuthKey(bytes);
                                                    if (authKey == null) {
                                                        GTLog.log(12,LOG_TAG,"processConResp(): Failed to extract auth key\n");
                                                        aAuthDelegationClientListener.onAuthResult(null, address, false, -1,"Failed to extract Auth Key");
                                                    } else {
                                                        GTLog.log(16,LOG_TAG,"processConResp(): Extracted auth key successfully\n");
                                                        // After success the policy from the package is
                                                        // applied, 402 is sent if the peer had asked this
                                                        // side to re-authorise, and 401 is sent if this side
                                                        // has a message queued.
                                                        aAuthDelegationClientListener.onAuthResult(authKey, address, true, 0, null);
                                                        sendPolicy(
                                                                extractFromSecurePackage(bytes,
                                                                        "interd_subcontainer_policy"),
                                                                address);
                                                        if (reauthRequired) {
                                                            GTLog.log(16,LOG_TAG,"processConResp(): Authorised. Remote Device has data for us.\n");
                                                            reauthRequired = false;
                                                            sendEmptyControlMessage(
                                                                    402,
                                                                    InterDeviceUtils
                                                                            .createSpecificNodeGDWearAddress(
                                                                                    connection.getPackageName(),
                                                                                    connection.getRemoteDeviceId()));
                                                        }
                                                        if (deviceDataControl
                                                                .hasPendingMessage()) {
                                                            GTLog.log(16,LOG_TAG,"processConResp(): Authorised. We have data to send.\n");
                                                            // ask the remote
                                                            // device to confirm
                                                            // it is unlocked
                                                            // before the
                                                            // pending data is
                                                            // sent
                                                            sendEmptyControlMessage(
                                                                    401,
                                                                    InterDeviceUtils
                                                                            .createSpecificNodeGDWearAddress(
                                                                                    connection.getPackageName(),
                                                                                    connection.getRemoteDeviceId()));
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            GTLog.log(12,LOG_TAG,"processConResp(): Error SequenceNumber doesn't match original sequence number\n");
                                            aAuthDelegationClientListener.onAuthResult(null,address, false, -1,"SequenceNumber doesn't match original sequence number");
                                            return;
                                        }
                                    }

                                }
                            }
                        }
                    }
                } else {
                    GTLog.log(16,LOG_TAG,"processConResp(): No auth delegate registered.\n");
                }
                GTLog.log(16,LOG_TAG,"processConResp(" + address + ") OUT\n");
            }
        }
    }

    /**
     * Returns null when the bytes are not a JSON object or the key is missing, since getString
     * throws JSONException for a missing key.
     */
    private static String extractFromSecurePackage(byte[] someBytes, String aKey) {
        String returnString = null;

        String aData = new String(someBytes);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(aData);
            returnString = jsonObject.getString(aKey);
        } catch (JSONException e) {
            GTLog.log(12,LOG_TAG,"extractFromSecurePackage(): exception extracting key: "+ e.getMessage() + "\n");
        }

        return returnString;
    }

    /**
     * Create a request to go out on the bus
     * 
     * @param aPackageName
     *            the name of the package sending the request
     * @param aMessage
     *            the request we are sending, a connection request is
     *            "CON_REQ"
     * @param aDoAuthorization
     *            if we are doing auth then this is set to true
     * @param aDoConnect
     *            if we are sending a connection request then this is true
     * @param aData
     *            the request data
     * @param aClientListener
     */
    public final void processSendRequest(String aPackageName, String aMessage,
            boolean aDoAuthorization, boolean aDoConnect,
            Map<String, Object> aData,
            ErrorCallback aClientListener) {
        // A "CON_REQ" with aDoConnect set starts a new authorisation with a fresh connection; any
        // other request reuses the connection stored under aPackageName.
        InterDeviceCommandTask aTask;
        GTLog.log(16,LOG_TAG,"processSendRequest(" + aPackageName + ")\n");

        if (aMessage.equals("CON_REQ") && aDoConnect) {
            // This id exists only on the sub container side, so the container chosen below is
            // never null on this path.
            String aRemoteDeviceId = getRemoteDeviceId();
            if (aRemoteDeviceId == null) {
                GTLog.log(16,LOG_TAG,"processSendRequest ERROR no RemoteDeviceID\n");
            } else {
                InterDeviceConnection connection = new InterDeviceConnection(
                        aPackageName, true);
                connection.setRemoteDeviceId(aRemoteDeviceId);
                String aAddress = InterDeviceUtils
                        .createSpecificNodeGDWearAddress(aPackageName,
                                aRemoteDeviceId);

                // Stored under the package plus node address that processConResp will look up when
                // the answer comes.
                addInterDeviceConnection(aAddress, connection);

                Container aContainer = null;
                if (mainContainer != null) {
                    aContainer = mainContainer;
                } else if (subContainer != null) {
                    aContainer = subContainer;
                }
                // Gets the next number for this node and stores it: with 6 stored, 7 is saved,
                // kept on the connection and sent, and processConResp must see 7 echoed.
                int storedSequenceNumber = aContainer
                        .getSequenceNumber(connection.getRemoteDeviceId());
                int sequenceIdentifier = storedSequenceNumber + 1;
                aContainer.setSequenceNumber(connection.getRemoteDeviceId(),
                        sequenceIdentifier);
                connection.setAuthSequenceId(sequenceIdentifier);
                connection
                        .setGdClientVersion(aContainer.getLibraryVersion());
                // The caller's map is changed in place to carry the new sequence number.
                aData.put("sequenceNumberKey", sequenceIdentifier);

                aTask = new InterDeviceCommandTask(aPackageName,
                        "!interd_con_req", 
                        aDoAuthorization,
                        aDoConnect, 
                        aData, 
                        session, 
                        aClientListener, 
                        null, 
                        null,
                        connection);
                MessengerTaskSender.postTask(messenger, aTask);
            }
        } else {
            // aPackageName is used as given for the key, so it must already be the address the
            // connection was stored under.
            InterDeviceConnection aConnection = getInterDeviceConnection(aPackageName);
            if (aConnection != null) {
                aTask = new InterDeviceCommandTask(aPackageName,
                        "!interd_con_req", 
                        aDoAuthorization,
                        aDoConnect, 
                        aData, 
                        session, 
                        aClientListener, 
                        null, 
                        null,
                        aConnection);
                MessengerTaskSender.postTask(messenger, aTask);
            } else {
                GTLog.log(12,LOG_TAG,"processSendRequest() - No connection");
            }
        }

    }

    /**
     * Queues a message for a remote device and asks the remote device to
     * confirm its container is unlocked
     * 
     * @param aRemoteDevice
     *            the address of the remote device
     * @param aPackageName
     *            the package name
     * @param aKey
     *            the key
     * @param aDestinationKey
     *            the destination key
     * @param aPayload
     *            the payload
     * @param aAttachments
     *            the attachments
     * @param aCallback
     *            the ReplyCallback to handle the reply from the remote device
     * @return the requestID
     */
    public final synchronized String sendInterDeviceMessage(String aRemoteDevice,
            String aPackageName, String aKey, String aDestinationKey,
            Bundle aPayload, String[] aAttachments,
            ReplyPreference.ForegroundPreference aCallback) throws ServicesException {
        // Synchronized so that building the payload, queueing it and sending 401 happen as one
        // step. The message is only queued: it goes out when the peer answers 402, or fails if the
        // 401 cannot be delivered.
        InterDeviceMessages.MessagePayload messagePayload = new InterDeviceMessages.MessagePayload();
        messagePayload.command.append(aPackageName);
        messagePayload.service.append(aKey);
        messagePayload.operation.append(aDestinationKey);
        messagePayload.destinationAddress = aRemoteDevice;
        messagePayload.files = aAttachments;
        messagePayload.bundle = aPayload;
        messagePayload.preference = aCallback;
        // The request id is built before queueing and returned, so the caller can match any reply.
        messagePayload.requestId.append(deviceDataControl
                .createRequestId(aRemoteDevice, aPackageName));

        deviceDataControl.setPendingMessage(messagePayload);
        sendEmptyControlMessage(
                401,
                aRemoteDevice);

        return messagePayload.requestId.toString();
    }

    /**
     * @param aRemoteDeviceId
     *            the correspondent id
     * @param aPayload
     *            the payload for the reply
     * @param aCallback
     *            a call back for the reply
     * @param aAttachments
     *            the attachments
     * @param aServer
     *            the server
     * @throws ServicesException
     */
    public final synchronized void replyToInterDevice(String aRemoteDeviceId,
            Bundle aPayload, ReplyPreference.ForegroundPreference aCallback,
            String[] aAttachments, String aServer) throws ServicesException {
        // A reply needs a connection stored under aRemoteDeviceId; otherwise it is logged and
        // dropped without an exception.
        InterDeviceConnection aConnection = getInterDeviceConnection(aRemoteDeviceId);
        if (aConnection != null) {
            deviceDataControl.sendReply(aConnection, aRemoteDeviceId, aPayload,
                    aCallback, aAttachments, aServer);
        } else {
            GTLog.log(12,LOG_TAG,"replyTo_interDevice() - No connection");
        }
    }

    /**
     * Null on either side counts as no match, so a missing value never compares equal.
     */
    private static boolean integersEqual(Integer aValue1, Integer aValue2) {
        // if either null then return false
        return (aValue1 != null) && (aValue2 != null)
                && (aValue1.intValue() == aValue2.intValue());
    }

    /**
     * Exact key lookup; every stored key is also logged to help trace address mismatches.
     */
    private InterDeviceConnection getInterDeviceConnection(String aRemoteId) {
        InterDeviceConnection connection = null;

        GTLog.log(16,LOG_TAG,"getInterDeviceConnection() - RemoteID = "+aRemoteId+" connectionCount = "+connections.size());

        connection = connections.get(aRemoteId);

        GTLog.log(16,LOG_TAG,"getInterDeviceConnection() - connection = "+connection);

        for (String key : connections.keySet()) {
            GTLog.log(16,LOG_TAG,"getInterDeviceConnection() - key = "+key);
        }

        return connection;
    }

    private void addInterDeviceConnection(String aRemoteId,
            InterDeviceConnection aInterDeviceConnection) {
        GTLog.log(16,LOG_TAG,"addInterDeviceConnection() - RemoteID = "+aRemoteId+" connectionCount = "+connections.size());

        // A put under an existing key replaces the earlier connection, so a new request for the
        // same node drops the previous keys.
        connections.put(aRemoteId, aInterDeviceConnection);
    }

    /*
     * InterDeviceResultCallback
     */

    @Override
    public final void onCommandResult(String aType, int result) {
        // A result of 1 counts as success; results for connection requests are ignored here.
        if (aType
                .equals("!interd_con_req")) {
        } else if (aType
                .equals("!interd_control")) {
            // A failed control send may leave a queued message that will never get its 402, so
            // that message is failed.
            if (result != 1) {
                onControlMessageError();
            }
        } else if (aType
                .equals("!interd_policy")) {
            if (result != 1) {
                GTLog.log(16,LOG_TAG,"Policy Message sent failure error = " + result);
            }
        }
    }

    @Override
    public void onMessageAcknowledgementError(String aType) {
        // A control message that was never acknowledged is treated like a failed send.
        if (aType
                .equals("!interd_control")) {
            onControlMessageError();
        }
    }

    /**
     * Clears the queued message as failed so that the sender learns of the failure instead of
     * waiting.
     */
    private void onControlMessageError() {
        GTLog.log(16,LOG_TAG,"onControlMessageError()");
        deviceDataControl.failPendingMessage();
    }
}
