/*
 * Implements the GD service listener by writing debug log lines for sent and received ICC
 * messages; attachment progress callbacks do nothing.
 */
package com.solmetro.gdsf.engine;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gdsf.logging.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Logs GD service events.
 */
public class ServerListener implements GDServiceListener {

    private static final String TAG = "ServerListener";

    @Override
    public void onMessageSent(String targetApplication, String requestID, String[] attachments) {
        // Arrays.toString prints a null array as null, so a message without attachments still
        // formats without throwing.
        String message = String
                .format(Locale.getDefault(), "Send request to application '%s', requestID '%s', attachments '%s'.",
                        targetApplication, requestID, Arrays.toString(attachments));
        Log.d(TAG, message);
    }

    @Override
    public void onReceivingAttachments(String requestingApplication, int attachmentsTotal, String requestID) {
        // no need to handle this event
    }

    @Override
    public void onReceivingAttachmentFile(String requestingApplication, String fileName, long fileLength, String requestID) {
        // no need to handle this event
    }

    @Override
    public void onReceiveMessage(String requestingApplication, String service, String version,
            String method, Object params, String[] attachments, String requestID) {
        // The params value itself is never logged; the line only shows whether it was null.
        String message = String
                .format(Locale.getDefault(),
                        "Recieved request from application '%s', service '%s', version '%s', method '%s', params '%s', attachments '%s', requestID '%s'.",
                        requestingApplication, service, version, method,
                        (params == null) ? "(null)" : "(params with data)", Arrays.toString(attachments),
                        requestID);
        Log.d(TAG, message);
    }

}
