/*
 * Builds the annotation map for one inter-device command, sends it through a MessageSender, then
 * updates the IccManager state and reports the result. For a connection request that needs
 * authorization, it adds a fresh DH public key and link-key signatures over that key, the auth
 * sequence number and the client library version. For an activation message, it adds the SSP
 * protocol value for the message's step. Control commands and any other commands go out with the
 * caller's annotations plus a timestamp, while ACT_RESP, ACT_REQ and STREAM_PUSH are returned from
 * without sending. A return code of 1 sets a state chosen by command, and any other code resets
 * state to 0 and goes to the failure callback.
 */
package com.solmetro.gt.interdevice_icc;

import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.protocol.ActivationMessage;
import com.solmetro.gt.protocol.IccResolution;
import com.solmetro.gt.transport.sender.MessageSender;

import java.util.HashMap;
import java.util.Map;

/**
 * InterDeviceCommandTask sends a given command to the destinationAddress.
 */
public final class InterDeviceCommandTask implements Runnable {

    private static final String logTag = InterDeviceCommandTask.class.getSimpleName();

    private String destinationAddress;
    private String command;
    private boolean authorized;
    private boolean shouldAuthorize;
    private Map<String, Object> annotations;
    private MessageSender sender;
    private ErrorCallback failureCallback;
    private InterDeviceResultCallback resultCallback;
    /**
     * Read only on the "!interd_act" path.
     */
    private InterDeviceSSPProtocol sspProtocol;
    /**
     * Read only on the "!interd_con_req" authorization path.
     */
    private InterDeviceConnection connection;

    public InterDeviceCommandTask(String destinationAddress,
                                  String command,
                                  boolean needsAuthorization,
                                  boolean isAuthorized,
                                  Map<String, Object> annotations,
                                  MessageSender iccSender,
                                  ErrorCallback failureCallback,
                                  InterDeviceResultCallback resultCallback,
                                  InterDeviceSSPProtocol sspProtocol,
                                  InterDeviceConnection connection) {
        super();

        this.destinationAddress = destinationAddress;
        this.authorized = needsAuthorization;
        this.shouldAuthorize = isAuthorized;
        this.annotations = annotations;
        this.sender = iccSender;
        this.failureCallback = failureCallback;
        this.command = command;
        this.resultCallback = resultCallback;
        this.sspProtocol = sspProtocol;
        this.connection = connection;
    }

    @Override
    public final void run() {

        // A separate map, so the additions below never change the caller's annotations map; the
        // capacity of 4 is only an initial size.
        Map<String, Object> combinedAnnotations = new HashMap<String, Object>(4);
        String linkKey = "";
        int sequenceNumber = 0;
        int retCode = 0;
        long timestamp = 0;

        GTLog.log(16, logTag, "run() command = " + command + " numberAnnotation = "
                + (annotations == null ? 0 : annotations.size()));

        if (annotations != null) {
            combinedAnnotations.putAll(annotations);
        }
        timestamp = System.currentTimeMillis();
        // Every command that reaches the send carries this millisecond timestamp, and it replaces
        // any "timestampKey" the caller supplied.
        combinedAnnotations.put("timestampKey", timestamp);

        if ("!interd_con_req".equals(command)) {

            GTLog.log(16, logTag, "run() CON_REQ\n");
            if (shouldAuthorize) {
                GTLog.log(16, logTag, "run() should authorize\n");
                // Must run before getDhContainer and every signature call below, because they all
                // read the container this call replaces.
                connection.createDhContainer();

                combinedAnnotations.put("serverPublic",
                        connection.getDhContainer());

                InterDeviceManager iccWearManagerInstance =
                        InterDeviceManager.peekInstance();

                linkKey = iccWearManagerInstance.retrieveLinkKey(connection);
                GTLog.log(16, logTag, "link key size =" + (linkKey == null ? 0 : linkKey.length()) + "\n");

                // The task ends with code 108 and no send only when a failure callback is set;
                // with no callback it goes on with the empty or null key.
                if (((linkKey == null) || (linkKey.equals(""))) && (failureCallback != null)) {
                    failureCallback.onError(108);
                    return;
                }

                combinedAnnotations.put("serverPublicHash",
                        connection.getDhLocalPublicKeySignature(linkKey));

                // The sequence number is sent both in clear and signed, so the peer can re-sign
                // the same 4 bytes and compare.
                sequenceNumber = connection.getAuthSequenceId();

                combinedAnnotations.put("sequenceNumberHashKey",
                        connection.getSequenceNumberSignature(linkKey,
                                sequenceNumber));

                combinedAnnotations.put("sequenceNumberKey",
                        sequenceNumber);

                String clientLibraryVersion = connection.getGdClientVersion();

                combinedAnnotations.put("clientLibraryKey", clientLibraryVersion);
                combinedAnnotations.put("clientLibraryHashKey",
                        connection.getGdClientLibraryVersionSignature(linkKey, clientLibraryVersion));
            }
        } else if (!"!interd_control".equals(command)) {
            if ("!interd_act".equals(command)) {

                // Parsed from the caller's annotations, not from combinedAnnotations, so the added
                // timestamp plays no part in choosing the step.
                ActivationMessage message = ActivationMessage.fromMap(annotations);

                // Ids 0 to 3 each add one value produced by sspProtocol; any other id sends only
                // the caller's annotations and the timestamp.
                switch (message.activationMessageId) {
                    case 0:

                        sspProtocol.createDHContainer();

                        combinedAnnotations.put("serverPublic",
                                sspProtocol.getLocalDHPublicKey());

                        break;

                    case 1:
                        InterDeviceManager.peekInstance();

                        sspProtocol.computeLocalCommitment();

                        combinedAnnotations.put("interd_commitment", sspProtocol.getLocalCommitment());

                        break;

                    case 2:
                        combinedAnnotations.put("interd_nonce", sspProtocol.getLocalNonce());

                        break;

                    case 3:
                        sspProtocol.computeDHCommitment();

                        combinedAnnotations.put("interd_dh_commitment", sspProtocol.getLocalDHCommitment());
                        break;

                    default:
                        break;
                }

            } else if ("ACT_RESP".equals(command) || "ACT_REQ".equals(command)
                    || "STREAM_PUSH".equals(command)) {

                // These commands are not sent by this task
                return;

            }
        }

        // The destination address fills three of the resolution's fields.
        IccResolution iccResolution = new IccResolution(
                true, destinationAddress, destinationAddress, null, null, destinationAddress);

        retCode = sender.send(destinationAddress,
                iccResolution,
                "sc2",
                "2",
                command,
                combinedAnnotations);

        // State 4 follows a sent connection request, 5 a sent activation message, and 0 every
        // other sent command.
        if (retCode == 1) {
            if ("!interd_con_req".equals(command)) {
                IccManager.getInstance().setIccManagerState(4);
            } else if ("!interd_act".equals(command)) {
                IccManager.getInstance().setIccManagerState(5);
            } else {
                IccManager.getInstance().setIccManagerState(0);
            }
        } else {
            IccManager.getInstance().setIccManagerState(0);
            if (failureCallback != null) {
                failureCallback.onError(retCode);
            }
        }

        // Runs after the state update on both success and failure, with the raw return code.
        if (resultCallback != null) {
            resultCallback.onCommandResult(command, retCode);
        }

    }
}
