/*
 * Builds the property map for one outgoing ICC message and passes it to a MessageSender when run.
 * The request type picks the path: CON_REQ and ACT_REQ may find or create an IccConnection, fetch
 * the client certificate and enterprise user number from the InfoProvider, and install a fresh
 * GTContainerCrypto whose public key is sent. STREAM_PUSH needs an existing connection, fetches
 * the server certificate and opens or reuses a server port. ACT_RESP only adds the extra
 * parameters, and any other type sends just requestId and timestampKey. Every early return and
 * every send result sets the shared IccManager state, and failures go to the optional
 * ErrorCallback.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.protocol.IccResolution;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Map;

public final class RequestSendTask implements Runnable {

    private IccResolution request;

    private String requestType;

    private String requestId;

    private boolean shouldConnect;

    private boolean shouldAuthorize;

    private Map<String, Object> extraParams;

    private MessageSender sender;

    private ErrorCallback callback;

    private InfoProvider infoProvider = null;

    /**
     * Stores the given references as they are; extraParams, infoProvider and callback may be null,
     * and each use below checks for that.
     */
    public RequestSendTask(IccResolution request, String requestType, String requestId, boolean shouldConnect, boolean shouldAuthorize,
                           Map<String, Object> extraParams, MessageSender sender, InfoProvider infoProvider, ErrorCallback callback) {
        this.request = request;
        this.shouldConnect = shouldConnect;
        this.shouldAuthorize = shouldAuthorize;
        this.extraParams = extraParams;
        this.sender = sender;
        this.infoProvider = infoProvider;
        this.callback = callback;
        this.requestType = requestType;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String appKey = this.request.getAppKey();
        // Default certificate bytes, replaced only when the InfoProvider call succeeds on the
        // matching path.
        byte[] clientCert = "myClientCert".getBytes();
        byte[] serverCert = "myServerCert".getBytes();
        // -1 means that no enterprise user number was obtained; the authorize step checks for it
        // to decide whether to ask the callback.
        Integer enterpriseUserNumber = -1;
        String protocolVersion = "1";

        // Protocol version rule: with no version info it stays "1"; with version info and version
        // "2.1" it is "2.1"; with version info and any other or null version, for example "3", it
        // is "2".
        if (request.getVersionInfo() != null) {
            protocolVersion = request.getVersion() != null && request.getVersion().equals("2.1") ? "2.1" : "2";
        }

        Map<String, Object> propertyList = new HashMap<String, Object>(4);
        propertyList.put("requestId", this.requestId);
        propertyList.put("timestampKey", System.currentTimeMillis());
        if (("CON_REQ".equals(this.requestType)) || ("ACT_REQ".equals(this.requestType))) {
            if ("CON_REQ".equals(this.requestType)) {
                GTLog.write(16, "RequestSendTask", "run() CON_REQ\n");
            } else {
                GTLog.write(16, "RequestSendTask", "run() ACT_REQ\n");
            }
            if (extraParams != null) {
                // Runs after requestId and timestampKey are put, so entries in extraParams with
                // those keys replace them.
                propertyList.putAll(extraParams);
            }
            if (shouldConnect) {
                GTLog.write(16, "RequestSendTask", "run() should connect\n");
                // Looks up the connection by app key and package name and only creates one when
                // none is found, so repeated CON_REQ tasks reuse it.
                IccConnection conn = IccManager.connectionForPackage(appKey, request.getPackageName());
                if (null == conn) {
                    GTLog.write(16, "RequestSendTask", "run() CON_REQ: creating connection");
                    conn = IccManager.getInstance().createAndAddConnection(appKey, true);
                }
                if (infoProvider != null) {
                    GTLog.write(16, "RequestSendTask", "run() CON_REQ: getting information\n");
                    ByteArrayBuffer buffer = new ByteArrayBuffer();
                    UserNumberHolder number = new UserNumberHolder(enterpriseUserNumber);
                    // getServiceInfo fills the buffer and the holder; on false the task sets state
                    // 0, reports error 4 and returns without sending.
                    if (infoProvider.getServiceInfo(appKey, buffer, null, number)) {
                        clientCert = buffer.toByteArray();
                        // Storing the certificate on the connection lets a later STREAM_PUSH send
                        // it as clientCert.
                        conn.clientCertificate = clientCert;
                        enterpriseUserNumber = number.getValue();
                    } else {
                        IccManager.getInstance().setIccManagerState(0);
                        if (callback != null) {
                            callback.onError(4);
                        }
                        return;
                    }
                }
                // Also put when there is no InfoProvider; the default bytes and -1 are then sent.
                propertyList.put("clientCert", clientCert);
                propertyList.put("enterpriseUserNumber", enterpriseUserNumber);
            }
            if (shouldAuthorize) {
                GTLog.write(16, "RequestSendTask", "run() should authorize\n");
                // The number is still -1 when the connect step was skipped or had no provider;
                // without a callback the map keeps whatever the connect step put, or no entry.
                if (enterpriseUserNumber == -1) {
                    if (callback != null) {
                        UserNumberHolder number = new UserNumberHolder(0);
                        callback.getEnterpriseUserNumber(number);
                        propertyList.put("enterpriseUserNumber", number.getValue());
                    }
                }

                GTContainerCrypto container = new GTContainerCrypto();
                // The current container for this app key moves to the backup map, replacing any
                // earlier backup, so only one previous container per app key is kept.
                GTContainerCrypto oldContainer = IccManager.getInstance().getCryptoContainers().get(appKey);
                if (oldContainer != null) {
                    IccManager.getInstance().getBackupCryptoContainers().put(appKey, oldContainer);
                }
                IccManager.getInstance().getCryptoContainers().put(appKey, container);
                // The public key of the new container is sent so the peer can use the container
                // just registered.
                propertyList.put("serverPublic", container.getPublicKey());
            }

        } else if ("ACT_RESP".equals(this.requestType)) {
            GTLog.write(16, "RequestSendTask", "run() ACT_RESP\n");

            if (extraParams != null) {
                propertyList.putAll(extraParams);
            }
        } else if ("STREAM_PUSH".equals(this.requestType)) {
            GTLog.write(16, "RequestSendTask", "run() STREAM_PUSH\n");
            // Looks up by app key alone; without a connection the push is abandoned with state 0
            // and no callback.
            IccConnection conn = IccManager.connectionForApp(appKey);
            if (null == conn) {
                GTLog.write(16, "RequestSendTask", "run() STREAM_PUSH no connection object !!!\n");
                IccManager.getInstance().setIccManagerState(0);
                return;
            }

            if (infoProvider != null) {
                GTLog.write(16, "RequestSendTask", "run() STREAM_PUSH: getting information\n");
                ByteArrayBuffer buffer = new ByteArrayBuffer();
                UserNumberHolder number = new UserNumberHolder(enterpriseUserNumber);
                if (infoProvider.getServiceInfo(appKey, buffer, null, number)) {
                    serverCert = buffer.toByteArray();
                    conn.serverCertificate = serverCert;
                } else {
                    IccManager.getInstance().setIccManagerState(0);
                    if (callback != null) {
                        callback.onError(4);
                    }
                    return;
                }
            } else {
                // An InfoProvider is required here, unlike on the connect path; without one the
                // task returns with state 0 and does not call the callback.
                IccManager.getInstance().setIccManagerState(0);
                return;
            }

            propertyList.put("clientCert", conn.clientCertificate);
            propertyList.put("serverCert", serverCert);

            // If creating a server fails, "port" is left out of the map and the message is still
            // sent.
            if (!conn.hasServer()) {
                if (conn.createServer()) {
                    int port = conn.getPort();
                    GTLog.write(16, "RequestSendTask", "run(): created server for stream push on port: " + port + "\n");
                    propertyList.put("port", port);
                } else {
                    GTLog.write(16, "RequestSendTask", "run(): failed to create server for stream push\n");
                }
            } else {
                int port = conn.getPort();
                GTLog.write(16, "RequestSendTask", "run(): returning port of previous created socket: " + port + "\n");
                propertyList.put("port", port);
            }
        }

        // Done for every request type just before sending, tagging any connection found for this
        // app and package.
        IccConnection conn = IccManager.connectionForPackage(appKey, request.getPackageName());
        if (conn != null) {
            conn.setApplication(appKey, request.getPackageName(), appKey);
        }

        // A status of 1 is success; any other value is passed to the callback as the error code.
        int status = sender.send(appKey, request, "sc2", protocolVersion, requestType, propertyList);
        if (status == 1) {
            if (("CON_REQ".equals(this.requestType)) || ("ACT_REQ".equals(this.requestType))) {
                // State 4 is set only after a successful CON_REQ or ACT_REQ; every other
                // successful type resets to 0.
                IccManager.getInstance().setIccManagerState(4);
            } else {
                IccManager.getInstance().setIccManagerState(0);
            }
        } else {
            IccManager.getInstance().setIccManagerState(0);
            if (callback != null) {
                callback.onError(status);
            }
        }

    }

}
