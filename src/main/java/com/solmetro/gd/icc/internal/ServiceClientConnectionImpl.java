/*
 * Connects gt's ICC client callbacks to the application's GDServiceClientListener. GDAndroid.start
 * builds it and calls connect on its GDIccConnect thread, and hands it to ServiceClientManager
 * once authorized. Incoming bundles are unpacked by IccSupport.payload. Errors arrive as
 * GDServiceError objects through the same onReceiveMessage path as replies, so one listener method
 * sees both. Attachment blocks are read from and written to the secure container by IccSupport.
 */
package com.solmetro.gd.icc.internal;

import android.os.Bundle;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceError;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.UserNumberHolder;

/**
 * The client side of the ICC service API over gt's ServiceClient: replies and errors reach the application's
 * GDServiceClientListener.
 */
public final class ServiceClientConnectionImpl implements ServiceClientConnection, InfoProvider {

    private final IccController controller;
    private volatile GDServiceClientListener listener;
    /**
     * Read and set only inside the synchronized connect. It stays false when registration throws,
     * so a later connect tries again.
     */
    private boolean registered;

    public ServiceClientConnectionImpl(IccController controller) {
        this.controller = controller;
    }

    @Override
    public ServiceClient getClient() {
        return controller.getServiceClient();
    }

    @Override
    public void setListener(GDServiceClientListener listener) {
        this.listener = listener;
    }

    /** Registers with gt's client once (waits until the ICC is up). */
    @Override
    public synchronized void connect() {
        if (!registered) {
            try {
                getClient().setListener(this);
                registered = true;
            } catch (RegistrationException e) {
                GDLog.log(12, "ICC client listener: " + e);
            }
        }
    }

    @Override
    public boolean getServiceInfo(String service, ByteArrayBuffer certificate, ByteArrayBuffer uiData, UserNumberHolder userNumber) {
        // The service name and uiData are ignored. While not authorized, this answers false and
        // leaves certificate and userNumber untouched.
        return IccSupport.getServiceInfo(certificate, userNumber);
    }

    @Override
    public boolean isEnterpriseUserMatch(byte[] certificate) {
        return GDRuntime.getInstance().isSameEnterpriseUser(certificate);
    }

    @Override
    public boolean onConnected(byte[] sessionCertificate, byte[] peerCertificate, boolean enterpriseUserMatch) {
        return true;
    }

    @Override
    public void onMessageSent(String application, String requestId, String[] attachments) {
        // The volatile listener is read once into a local, so a concurrent setListener(null)
        // cannot cause a call on null. The other callbacks do the same.
        GDServiceClientListener l = listener;
        if (l != null) {
            l.onMessageSent(application, requestId, attachments);
        }
    }

    @Override
    public void onReceiveMessage(String application, Bundle payload, String[] attachments, String requestId) {
        GDServiceClientListener l = listener;
        if (l != null) {
            // A null bundle gives null. An error-typed bundle gives a GDServiceError whose custom
            // code is GDBundleErrorCode, or 0 when that is not a Number. Any other bundle gives
            // its GDBundlePayLoad.
            l.onReceiveMessage(application, IccSupport.payload(payload), attachments, requestId);
        }
    }

    @Override
    public void onError(String application, int code, String message, String requestId) {
        GDServiceClientListener l = listener;
        if (l != null) {
            // The int constructor makes the code GDServicesErrorGeneral with the given custom code
            // and no details. Attachments are passed as null.
            l.onReceiveMessage(application, new GDServiceError(code, message, null), null, requestId);
        }
    }

    @Override
    public void onConnectionError(String application, int code, String requestId) {
        // A connection error reaches the listener as a GDServiceError with this fixed message and
        // the connection code as its custom code.
        onError(application, code, "ICC connection error", requestId);
    }

    @Override
    public void onAttachmentMetadata(String application, String service, long fileSize, String requestId) {
        GDServiceClientListener l = listener;
        if (l != null) {
            l.onReceivingAttachmentFile(application, service, fileSize, requestId);
        }
    }

    @Override
    public boolean onReadyToSendAttachmentData(byte[] data, UserNumberHolder length, String file, UserNumberHolder fileSize, boolean overwrite) {
        // The overwrite flag is ignored. IccSupport keeps one open stream per path between calls
        // and reads at most min(length, data.length) bytes. For a 10000-byte file with length
        // 4096, the calls give 4096, 4096 and then 1808.
        return IccSupport.readAttachment(data, length, file, fileSize);
    }

    @Override
    public boolean onReceiveAttachmentData(byte[] data, int length, String file, boolean finalBlock) {
        // finalBlock is ignored. Each block is appended, so blocks land after any bytes already in
        // the file at that path.
        return IccSupport.writeAttachment(data, length, file);
    }
}
