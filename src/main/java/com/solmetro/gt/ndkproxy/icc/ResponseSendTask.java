/*
 * Sends one response message for an ICC exchange and fills in the id of the request it answers.
 * For ACT_RESP the id comes from the IccSession stored in SessionRegistrar under the resolution's
 * package name, and that session is removed afterwards. For any other type the id comes from the
 * IccConnection found for the app key. If neither is found the task logs and returns without
 * sending and without changing the IccManager state; otherwise it sends and sets the state to 0.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.protocol.IccResolution;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Map;

public final class ResponseSendTask implements Runnable {
    private IccResolution resolution;

    private String responseType;

    private Map<String, Object> extraParams;

    private MessageSender sender;

    public ResponseSendTask(IccResolution resolution, String responseType, Map<String, Object> extraParams, MessageSender sender) {
        this.resolution = resolution;
        this.extraParams = extraParams;
        this.sender = sender;
        this.responseType = responseType;
    }

    @Override
    public final void run() {
        String appKey = this.resolution.getAppKey();
        // Only a starting value; each path that reaches the send assigns a real id.
        String requestId = "";
        String protocolVersion = "1";

        if (resolution.getVersionInfo() != null) {
            protocolVersion = resolution.getVersion() != null && resolution.getVersion().equals("2.1") ? "2.1" : "2";
        }

        Map<String, Object> propertyList = new HashMap<String, Object>(4);
        propertyList.put("timestampKey", System.currentTimeMillis());
        if ("ACT_RESP".equals(this.responseType)) {
            GTLog.write(16, "ResponseSendTask", "run() ACT_RESP\n");

            if (extraParams != null) {
                // Put before requestId, so a requestId entry in extraParams is replaced at the
                // end.
                propertyList.putAll(extraParams);
            }
            final IccSession session;
            if (((session = SessionRegistrar.getInstance().getSession(this.resolution.getPackageName())) == null)) {
                GTLog.write(16, "ResponseSendTask", "run() No session found for app=" + appKey + ", package=" + this.resolution.getPackageName() + "\n");
                return;
            }
            requestId = session.getRequestId();

            // Removing the session means a second ACT_RESP for the same package finds nothing and
            // returns without sending.
            SessionRegistrar.getInstance().removeSession(this.resolution.getPackageName());
        }
        if (!"ACT_RESP".equals(this.responseType)) {
            final IccConnection conn;
            if (((conn = IccManager.connectionForApp(appKey)) == null)) {
                GTLog.write(16, "ResponseSendTask", "run() No connection found for app=" + appKey + ", package=" + this.resolution.getPackageName()
                        + "\n");
                return;
            }
            requestId = conn.getRequestId();
        }

        propertyList.put("requestId", requestId);
        sender.send(appKey, this.resolution, "sc2", protocolVersion, this.responseType, propertyList);
        // The send status is not checked; the state becomes 0 whatever it returns.
        IccManager.getInstance().setIccManagerState(0);
    }
}
