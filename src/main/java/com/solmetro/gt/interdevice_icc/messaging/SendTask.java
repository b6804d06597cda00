/*
 * Sends one request or reply on the transmit thread: the JSON body is encrypted, Base64-encoded
 * and sent as a parameter message, then each attachment is pulled from a listener in chunks of up
 * to 8192 bytes, encrypted and sent as file-data messages. Message type flags tell the receiver
 * which message holds the parameters, which block ends a file and which ends the transfer. Each
 * failure path reports through notifyError and stops, and a complete send ends in notifySuccess,
 * both routed by useAsync.
 */
package com.solmetro.gt.interdevice_icc.messaging;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.transport.sender.MessageSender;

public final class SendTask implements Runnable {
    private String destinationAddress;
    private static final String TAG = SendTask.class.getSimpleName();
    private MessageSender connection;
    private String command;
    private String body;
    private String requestId;
    private String[] files;
    private InfoProvider asyncListener;
    private ServiceListener syncListener;
    /**
     * Used only to encrypt outgoing bytes.
     */
    private InterDeviceConnection cipher;
    /**
     * Starts at 0 and is incremented by every createHeaderBundle call.
     */
    private int sequenceId;
    private int frontRequestType;
    /**
     * True for requests and false for replies, as InterDeviceMessenger builds them; it picks the
     * listener for attachment reads and for result callbacks.
     */
    private boolean useAsync;

    public SendTask(String destinationAddress, String command, String requestId, String jsonData, String[] filePaths, MessageSender connection, InfoProvider asyncListener, ServiceListener syncListener, InterDeviceConnection cipher, int frontRequestType, boolean useAsync) {
        this.destinationAddress = destinationAddress;
        this.connection = connection;
        this.command = command;
        this.body = jsonData;
        this.requestId = requestId;
        this.files = filePaths;
        this.asyncListener = asyncListener;
        this.syncListener = syncListener;
        this.cipher = cipher;
        this.sequenceId = 0;
        this.frontRequestType = frontRequestType;
        this.useAsync = useAsync;
    }

    @Override
    public final void run() {
        GTLog.log(16, TAG, " Send ICC Data \n");
        if (!"!interd_data".equals(this.command)) {
            GTLog.log(16, TAG, " Error - Non Data Command Received");
            this.notifyError(" Error - Non Data Command Received");
        } else {
            Bundle args = this.createHeaderBundle();
            // getBytes takes no charset here, so the body is encoded in the platform default
            // charset.
            byte[] paramEncrypted = this.cipher.encryptDataToSend(this.body.getBytes());
            if (paramEncrypted != null && paramEncrypted.length != 0) {
                // 9: parameters only (final message); 1: parameters followed by attachments
                int messageType = 9;
                // With attachments the parameter message is sent as type 1, not final, so the
                // receiver stores it and waits for file blocks.
                if (this.files != null && this.files.length != 0) {
                    messageType = 1;
                } else {
                    GTLog.log(16, TAG, " No File Attachements to send. Just Parameters \n");
                }

                args.putString("interd_data_body", Base64.encodeToString(paramEncrypted, Base64.DEFAULT));
                args.putInt("interd_message_type", messageType);
                args.putInt("interd_front_request_type", this.frontRequestType);
                // A result of 1 means the transport accepted the message; any other value is
                // reported as the error.
                int result = this.connection.sendMessage(this.destinationAddress, this.command, args);
                if (result != 1) {
                    this.notifyError(" Error - Send Data Failed with error = " + result);
                } else {
                    // Only reached when files is non-empty, because type 9 has bit 8 set.
                    if ((messageType & 8) != 8) {
                        for (int n = 0; n < this.files.length; n++) {
                            GTLog.log(16, TAG, " Number Files to send = " + this.files.length);
                            String fileName = this.files[n];
                            // Marks the last file, whose last block then becomes type 14.
                            String finalBlock = n == this.files.length - 1 ? "1" : "0";
                            boolean moreData = true;
                            // After each read, the code treats numBytesRead as the number of bytes
                            // the listener placed in fileData and dataSize as the file's total
                            // size.
                            UserNumberHolder numBytesRead = new UserNumberHolder(8192);
                            UserNumberHolder dataSize = new UserNumberHolder(0);
                            int knownFileSize = 0;
                            int dataRead = 0;
                            byte[] fileData = new byte[8192];
                            byte[] tempFileData;

                            while (moreData) {
                                // advances the sequence counter only; the first bundle is reused for every block
                                this.createHeaderBundle();
                                boolean status;
                                if (this.useAsync) {
                                    status = this.asyncListener.onReadyToSendAttachmentData(fileData, numBytesRead, fileName, dataSize, true);
                                } else {
                                    status = this.syncListener.onReadyToSendAttachmentData(fileData, numBytesRead, fileName, dataSize, true);
                                }

                                if (!status) {
                                    this.notifyError(" Error - Requesting File Data Failed with error = " + status);
                                    return;
                                }

                                int fileSize = dataSize.getValue();
                                // The size from the first read is kept for the rest of the file,
                                // so later size values from the listener are ignored.
                                if (knownFileSize != 0) {
                                    fileSize = knownFileSize;
                                }

                                dataRead += numBytesRead.getValue();
                                // A short read is copied into an array of exact size, so only the
                                // bytes actually read are encrypted.
                                if (numBytesRead.getValue() == 8192) {
                                    tempFileData = this.cipher.encryptDataToSend(fileData);
                                } else {
                                    byte[] seg = new byte[numBytesRead.getValue()];
                                    System.arraycopy(fileData, 0, seg, 0, numBytesRead.getValue());
                                    tempFileData = this.cipher.encryptDataToSend(seg);
                                }

                                if (tempFileData != null && tempFileData.length != 0) {
                                    // Overwrites the previous block's body;
                                    // interd_front_request_type from the parameter message stays
                                    // in the bundle.
                                    args.putString("interd_data_body", Base64.encodeToString(tempFileData, Base64.DEFAULT));
                                    args.putString("interd_data_filename", fileName);
                                    // 2: file block; 6: last block of a file; 14: last block of the last file
                                    int mt = 2;
                                    // Example for a 20000-byte file: reads of 8192, 8192 and 3616
                                    // bytes give running totals 8192, 16384 and 20000, sent as
                                    // types 2, 2 and 6, or as 2, 2 and 14 when it is the last
                                    // file.
                                    if (dataRead >= fileSize) {
                                        moreData = false;
                                        mt = 6;
                                        if (finalBlock == "1") {
                                            mt = 14;
                                        }
                                    }

                                    args.putInt("interd_message_type", mt);
                                    int sendResult = this.connection.sendMessage(this.destinationAddress, this.command, args);
                                    if (sendResult != 1) {
                                        this.notifyError(" Error - Send Data Failed with error = " + sendResult);
                                        return;
                                    }

                                    knownFileSize = fileSize;
                                } else {
                                    GTLog.log(12, TAG, " Error - No Encrypted Data to Send");
                                    this.notifyError("Error - No Encrypted Data to Send");
                                    return;
                                }
                            }
                        }
                    }

                    this.notifySuccess();
                }
            } else {
                GTLog.log(12, TAG, " Error - No Encrypted Data to Send");
                this.notifyError(" Error - No Encrypted Data to Send");
            }
        }

    }

    /**
     * Each call stamps the current time and the current sequence id, then advances the counter, so
     * the parameter message gets sequence id 0.
     */
    private Bundle createHeaderBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("timestampKey", System.currentTimeMillis());
        bundle.putString("interd_data_request_id", this.requestId);
        bundle.putString("interd_destination_addr", this.destinationAddress);
        bundle.putInt("interd_data_sequence_id", this.sequenceId);
        this.sequenceId++;
        return bundle;
    }

    /**
     * Passes the file list as given, or null when there were no attachments.
     */
    private void notifySuccess() {
        GTLog.log(16, TAG, " Message Sent Success. Informing Client");
        if (this.useAsync) {
            this.asyncListener.onMessageSent(this.destinationAddress, this.requestId, this.files);
        } else {
            this.syncListener.onMessageSent(this.destinationAddress, this.requestId, this.files);
        }

    }

    /**
     * The async path reports code 500 with the destination and request id; the sync path gets only
     * the text.
     */
    private void notifyError(String errorMessage) {
        GTLog.log(16, TAG, " Message Sent Error. Error = " + errorMessage);
        if (this.useAsync) {
            this.asyncListener.onError(this.destinationAddress, 500, errorMessage, this.requestId);
        } else {
            this.syncListener.onError(errorMessage);
        }

    }
}
