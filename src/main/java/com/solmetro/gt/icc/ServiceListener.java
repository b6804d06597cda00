package com.solmetro.gt.icc;

import android.os.Bundle;

import com.solmetro.gt.buffer.ByteArrayBuffer;

/**
 * The server side of the ICC services: gives the application's certificate and receives requests and
 * attachment data.
 */
public interface ServiceListener {
    boolean getServiceInfo(String application, ByteArrayBuffer certificate, ByteArrayBuffer uiData, UserNumberHolder userNumber);

    boolean onConnected(byte[] sessionCertificate, byte[] peerCertificate, boolean enterpriseUserMatch);

    void onMessageSent(String application, String requestId, String[] attachments);

    void onReceiveMessage(String application, String service, String version, String method, Bundle params, String[] attachments, String requestId);

    void onError(String message);

    void onConnectionError(String application, int code, String requestId);

    void onAttachmentMetadata(String application, String service, long fileSize, String requestId);

    /** Reads the next block of the file into data; length: in the room, out the bytes read; fileSize: out the file's size. */
    boolean onReadyToSendAttachmentData(byte[] data, UserNumberHolder length, String file, UserNumberHolder fileSize, boolean overwrite);

    /** Appends a received block to the file; finalBlock ends the file. */
    boolean onReceiveAttachmentData(byte[] data, int length, String file, boolean finalBlock);


}
