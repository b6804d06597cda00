/*
 * Connects gt's ICC service server to the application's GDServiceListener, for requests other
 * applications send here. GDAndroid.start builds it and connects it on a background thread, and
 * hands it to ServiceManager once authorized. Registration follows the same retry-until-success
 * rule as the client side. Request bundles are unpacked by IccSupport.payload. Service and
 * connection errors only go to the GD log and never reach the listener. Attachments share
 * IccSupport's per-path read streams with the client connection.
 */
package com.solmetro.gd.icc.internal;

import android.os.Bundle;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.ServiceServer;
import com.solmetro.gt.icc.UserNumberHolder;

/**
 * The server side of the ICC service API over gt's ServiceServer: requests of other applications reach the
 * application's GDServiceListener.
 */
public final class ServiceConnectionImpl implements ServiceConnection, ServiceListener {

    private final IccController controller;
    private volatile GDServiceListener listener;
    private boolean registered;

    public ServiceConnectionImpl(IccController controller) {
        this.controller = controller;
    }

    @Override
    public ServiceServer getService() {
        return controller.getServiceServer();
    }

    @Override
    public void setListener(GDServiceListener listener) {
        this.listener = listener;
    }

    /** Registers with gt's server once (waits until the ICC is up). */
    @Override
    public synchronized void connect() {
        if (!registered) {
            try {
                getService().setListener(this);
                registered = true;
            } catch (RegistrationException e) {
                GDLog.log(12, "ICC service listener: " + e);
            }
        }
    }

    @Override
    public boolean getServiceInfo(String application, ByteArrayBuffer certificate, ByteArrayBuffer uiData, UserNumberHolder userNumber) {
        // This shares the client's rule and returns false while not authorized. The application
        // name and uiData are not used.
        return IccSupport.getServiceInfo(certificate, userNumber);
    }

    @Override
    public boolean onConnected(byte[] sessionCertificate, byte[] peerCertificate, boolean enterpriseUserMatch) {
        return true;
    }

    @Override
    public void onMessageSent(String application, String requestId, String[] attachments) {
        GDServiceListener l = listener;
        if (l != null) {
            l.onMessageSent(application, requestId, attachments);
        }
    }

    @Override
    public void onReceiveMessage(String application, String service, String version, String method, Bundle params,
                                 String[] attachments, String requestId) {
        GDServiceListener l = listener;
        if (l != null) {
            // The parameters are unpacked like a reply, so an error-typed bundle arrives as a
            // GDServiceError rather than a plain payload.
            l.onReceiveMessage(application, service, version, method, IccSupport.payload(params), attachments, requestId);
        } else {
            // With no listener set, the request is logged as a warning (level 13) and dropped, and
            // nothing is sent back from here.
            GDLog.log(13, "ICC request for " + service + " with no GDServiceListener set");
        }
    }

    @Override
    public void onError(String message) {
        // This is logged at error level only, with no application or request id to route it to a
        // listener.
        GDLog.log(12, "ICC service error: " + message);
    }

    @Override
    public void onConnectionError(String application, int code, String requestId) {
        GDLog.log(12, "ICC connection error " + code + " with " + application);
    }

    @Override
    public void onAttachmentMetadata(String application, String service, long fileSize, String requestId) {
        GDServiceListener l = listener;
        if (l != null) {
            l.onReceivingAttachmentFile(application, service, fileSize, requestId);
        }
    }

    @Override
    public boolean onReadyToSendAttachmentData(byte[] data, UserNumberHolder length, String file, UserNumberHolder fileSize, boolean overwrite) {
        // This uses the same IccSupport stream map as the client side, keyed by path only. The
        // overwrite flag is ignored.
        return IccSupport.readAttachment(data, length, file, fileSize);
    }

    @Override
    public boolean onReceiveAttachmentData(byte[] data, int length, String file, boolean finalBlock) {
        // Parent directories are created as needed, and each block is appended whether or not it
        // is the final one.
        return IccSupport.writeAttachment(data, length, file);
    }
}
