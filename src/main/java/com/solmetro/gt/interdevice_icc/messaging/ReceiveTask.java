/*
 * Handles one received inter-device block on the receive thread: Base64-decodes and decrypts it,
 * then uses the flag bits to treat it as a parameter block or as file data. A parameter block that
 * is not the last one is stored on the connection as a ParsedMessage, so later file blocks can
 * pick a listener and the final block can deliver it. On the final block, errors and responses go
 * to the async listener and requests go to the sync listener. Attachment blocks are passed on
 * under an inbox path that stays fixed per file name for the current message.
 */
package com.solmetro.gt.interdevice_icc.messaging;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessages.MessagePayload;
import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessages.MessageType;
import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;
import com.solmetro.gt.ndkproxy.icc.IccMessageHelper;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.Config;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.ServiceListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;

public final class ReceiveTask implements Runnable {
    private String senderAddress;
    private static final String TAG = ReceiveTask.class.getSimpleName();
    private String command;
    private String encodedBody;
    private String requestId;
    private ServiceListener syncListener;
    private InfoProvider asyncListener;
    private Config preferenceHandler;
    private int preferenceMode;
    private InterDeviceConnection connection;
    /**
     * Block flag bits as set by the sender: 1 parameters, 2 file data, 4 last block of a file, 8
     * last block of the transfer.
     */
    private int flags;
    private String fileName;

    /**
     * Returns null when the JSON cannot be parsed. On success the codec fills the payload's
     * buffers, list and error holder in place.
     */
    private static MessagePayload parseParams(byte[] data) {
        GTLog.log(16, TAG, "processparams");
        MessagePayload message = new MessagePayload();
        String complete;
        try {
            complete = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        try {
            IccJsonCodec.parseMessage(complete, message.command, message.requestId, message.service, message.errorMessage, message.operation, message.payloadObjects, message.errorCode);

            return message;
        } catch (JSONException ex) {
            GTLog.log(12, TAG, "onReceiveMessage() caught JSONException in parsing: " + ex.getMessage() + "\n");
        }

        return null;
    }

    /**
     * A null message means this final block carried file data, so the parameters come from the
     * ParsedMessage saved earlier; its entries become the attachment list and the saved message is
     * cleared. When the parameters arrive in this same block, there are no attachments.
     */
    private void sendReceivedMessage(MessagePayload message) {
        GTLog.log(16, TAG, " sendReceivedMessage\n");
        String[] attachments = null;
        MessageType messageType;
        ParsedMessage parsedMessage;
        if (message == null) {
            // parameters arrived in an earlier block and were stored on the connection
            parsedMessage = this.connection.getCurrentRxMessage();
            message = parsedMessage.getMessage();
            Object[] paramValues = parsedMessage.getParamValues().toArray();
            // Arrays.copyOf with String[].class turns the Object[] from toArray into the String[]
            // that the listeners take.
            attachments = Arrays.copyOf(paramValues, paramValues.length, String[].class);
            messageType = parsedMessage.getType();
            this.connection.setCurrentRxMessage(null);
        } else if (message.errorCode.getValue() != Integer.MIN_VALUE) {
            messageType = MessageType.EError;
        } else if (message.command.isEmpty()) {
            messageType = MessageType.EResponse;
        } else {
            messageType = MessageType.ERequest;
        }

        Object object;
        // An error delivery always gets a bundle with type, message and code, plus the payload
        // when the codec produced one; a success delivery gets a bundle only when there is a
        // payload, otherwise null.
        if (messageType == MessageType.EError) {
            Bundle payload = null;
            object = IccMessageHelper.getSingleSerializable(message.payloadObjects);
            Integer errorCode = new Integer(message.errorCode.getValue());
            payload = new Bundle();
            payload.putString("GDServicesBundleTypeKey", "GDBundleTypeError");
            payload.putString("GDServicesErrorMessageKey", message.errorMessage.toString());
            payload.putSerializable("GDBundleErrorCode", errorCode);
            if (object != null) {
                payload.putSerializable("GDBundlePayLoad", (Serializable)object);
            }

            this.asyncListener.onReceiveMessage(this.senderAddress, payload, attachments, message.requestId.toString());
        } else {
            Bundle bundle = null;
            object = IccMessageHelper.getSingleSerializable(message.payloadObjects);
            if (object != null) {
                bundle = new Bundle();
                bundle.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                bundle.putSerializable("GDBundlePayLoad", (Serializable)object);
            }

            if (messageType == MessageType.ERequest) {
                this.syncListener.onReceiveMessage(this.senderAddress, message.command.toString(), message.service.toString(), message.operation.toString(), bundle, attachments, message.requestId.toString());
            } else {
                this.asyncListener.onReceiveMessage(this.senderAddress, bundle, attachments, message.requestId.toString());
            }
        }

        // When the sender asked for the peer to come forward, the preference handler is told after
        // delivery, so it must be set in that case.
        if (ReplyPreference.ForegroundPreference.fromOrdinal(this.preferenceMode).equals(ReplyPreference.ForegroundPreference.PreferPeerInForeground)) {
            this.preferenceHandler.onFront("1");
        }

    }

    /**
     * Picks the listener by the kind of the saved message, so a parameter block must have been
     * stored first; the listener's return value is only logged.
     */
    private void sendReceivedFileData(byte[] encryptedData, int messageType) {
        GTLog.log(16, TAG, " sendReceivedFileData");
        boolean finalBlock = false;
        // bit 4 marks the last block of a file
        if ((messageType & 4) == 4) {
            finalBlock = true;
        }

        String resolvedFileName = this.resolveInboxPath(this.fileName);
        boolean ok;
        if (this.connection.getCurrentRxMessage().getType() == MessageType.ERequest) {
            ok = this.syncListener.onReceiveAttachmentData(encryptedData, encryptedData.length, resolvedFileName, finalBlock);
        } else {
            ok = this.asyncListener.onReceiveAttachmentData(encryptedData, encryptedData.length, resolvedFileName, finalBlock);
        }

        GTLog.log(16, TAG, " sendReceivedFileData final block = " + finalBlock + " ok = " + ok);
    }

    /**
     * The first block of a file builds Inbox/<generic sender address>/<millisecond
     * timestamp>/<cleaned name> and stores it on the connection; later blocks with the same file
     * name get the same stored path, so every block of one file lands under one folder.
     */
    private String resolveInboxPath(String attachmentFileName) {
        String path = this.connection.getCurrentRxMessageAttachment(attachmentFileName);
        if (path == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
            Calendar calendar = Calendar.getInstance();
            String inbox = sdf.format(calendar.getTime());
            path = "Inbox/" + InterDeviceUtils.createGenericAddress(this.senderAddress) + "/" + inbox + "/" + inboxRelativeName(attachmentFileName);
            this.connection.setCurrentRxMessageAttachment(attachmentFileName, path);
        }

        return path;
    }

    /**
     * Drops empty, "." and ".." segments so the name stays below the inbox folder, e.g.
     * "../a//./b.txt" becomes "a/b.txt"; a name with no segments left becomes an empty string.
     */
    private static String inboxRelativeName(String name) {
        if (name == null) {
            return null;
        }

        StringBuilder relative = new StringBuilder();
        for (String segment : name.split("/")) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                continue;
            }

            if (relative.length() > 0) {
                relative.append('/');
            }
            relative.append(segment);
        }

        return relative.toString();
    }

    @Override
    public final void run() {
        GTLog.log(16, TAG, " Receive ICC Data \n");
        MessagePayload message;
        byte[] paramDecrypted;
        // Only the data command is handled; anything else is reported to the sync listener when
        // one is set.
        if (!"!interd_data".equals(this.command)) {
            GTLog.log(16, TAG, " Error - Non Data Command Received");
            if (this.syncListener != null) {
                this.syncListener.onError(" Error - Non Data Command Received");
            }

        } else {
            paramDecrypted = Base64.decode(this.encodedBody, Base64.DEFAULT);
            byte[] decryptedData = this.connection.decryptReceivedData(paramDecrypted);
            message = null;
            // bit 1: parameter block, otherwise file data; bit 8: last message of the transfer
            if ((this.flags & 1) == 1) {
                // A parse failure stops here, so nothing is stored or delivered for this block.
                message = parseParams(decryptedData);
                if (message == null) {
                    GTLog.log(16, TAG, " Error - Parameters couldn't be parsed");
                    if (this.syncListener != null) {
                        this.syncListener.onError(" Error - Parameters couldn't be parsed");
                    }

                    return;
                }
            } else {
                this.sendReceivedFileData(decryptedData, this.flags);
            }

            // On the last block, message is null if this block was file data, and
            // sendReceivedMessage then falls back to the stored ParsedMessage. Otherwise only a
            // parameter block is saved, and intermediate file blocks change nothing more here.
            if ((this.flags & 8) == 8) {
                this.sendReceivedMessage(message);
            } else if (message != null) {
                ParsedMessage parsedMessage = new ParsedMessage();
                parsedMessage.setMessage(message);
                parsedMessage.setRequestId(this.requestId);
                this.connection.setCurrentRxMessage(parsedMessage);
            }
        }
    }

    /**
     * messageType holds the flag bits and is kept as flags; preferenceMode is a
     * ForegroundPreference ordinal.
     */
    public ReceiveTask(String senderAddress, String command, String requestId, String encodedBody, int messageType, String fileName, ServiceListener syncListener, InfoProvider asyncListener, Config preferenceHandler, InterDeviceConnection connection, int preferenceMode) {
        this.senderAddress = senderAddress;
        this.command = command;
        this.encodedBody = encodedBody;
        this.requestId = requestId;
        this.flags = messageType;
        this.fileName = fileName;
        this.syncListener = syncListener;
        this.asyncListener = asyncListener;
        this.preferenceHandler = preferenceHandler;
        this.connection = connection;
        this.preferenceMode = preferenceMode;
    }
}
