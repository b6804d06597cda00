/*
 * Sends one command's Bundle through a MessageSender, then reports the result to the callback.
 * Only two commands get preparation first. For a control message of type 401, the connection's
 * container signature is put in the payload. For a policy message, the body is encrypted with the
 * connection's send key, Base64-encoded and stored with the destination address. The Bundle is
 * changed in place before sending.
 */
package com.solmetro.gt.interdevice_icc;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.transport.sender.MessageSender;

public final class InterDeviceSendControlTask implements Runnable {

    private static final String logTag = InterDeviceSendControlTask.class.getSimpleName();

    private String destinationAddress;
    private String command;
    private Bundle messageBundle;
    private MessageSender sender;
    private InterDeviceConnection connection;
    private InterDeviceResultCallback resultCallback;

    public InterDeviceSendControlTask(String destinationAddress,
                                String command,
                                Bundle messageBundle,
                                MessageSender sender,
                                InterDeviceConnection connection,
                                InterDeviceResultCallback resultCallback) {
        super();
        GTLog.log(16, logTag, "InterDeviceSendControlTask() ");
        this.destinationAddress = destinationAddress;
        this.command = command;
        this.messageBundle = messageBundle;
        this.sender = sender;
        this.connection = connection;
        this.resultCallback = resultCallback;

    }

    @Override
    public final void run() {

        GTLog.log(16, logTag, "InterDeviceSendControlTask run () command = " + command);

        int sendResult;

        if ("!interd_control".equals(command)) {
            // Bundle.getInt returns 0 for a missing key, so a bundle with no type, or a null
            // connection, is sent unchanged.
            if ((connection != null) &&
                    (401 == messageBundle.getInt("interd_Control_Message_Type"))) {

                String containerSignatureBuff = connection.getContainerSignature();
                // May be null when either DH public key is missing, and is then stored as a null
                // payload.
                messageBundle.putString("interd_Control_Message_Payload", containerSignatureBuff);
            }
        } else if ("!interd_policy".equals(command)) {

            if (connection != null) {

                String messageBody = messageBundle.getString("interd_policy_body");
                byte[] cipherText = connection.encryptDataToSend(messageBody.getBytes());
                if (cipherText == null) {
                    // No send key could be derived; 0 is reported and nothing is sent.
                    resultCallback.onCommandResult(command, 0);
                    return;
                }
                // Converting cipher text to a string to avoid breaking cipher
                // text
                String cipherTextString = Base64.encodeToString(cipherText, Base64.DEFAULT);

                messageBundle.putString("interd_policy_body", cipherTextString);
                messageBundle.putString("interd_destination_addr", destinationAddress);
            }
        }

        sendResult = sender.sendMessage(destinationAddress, command, messageBundle);

        GTLog.log(16, logTag, "InterDeviceSendControlTask run () result = " + sendResult);

         // Reached on every path that sends, with the sender's raw result.
         resultCallback.onCommandResult(command, sendResult);
    }
}
