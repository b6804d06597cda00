/*
 * Sends error replies through a MessageSender and recovers an authentication key from data
 * encrypted with a GTContainerCrypto. sendRemoteError and sendAuthError both funnel into
 * sendErrorMessage, which builds a small map payload and an IccResolution addressed by identifier.
 * decryptAuthKey installs the peer's public key before decrypting with the container's shared key,
 * and extractAuthKey then pulls the key out of the JSON plaintext.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.protocol.IccResolution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IccMessageHelper {
    private static final String TAG = IccMessageHelper.class.getSimpleName();

    /**
     * Passes connectionFailed false and authenticationFailed true, so the payload carries
     * authError false together with the request id and goes out as CON_RESP.
     */
    public static void sendRemoteError(MessageSender sideChannel,
                                       String identifier,
                                       String serviceId,
                                       String version,
                                       int errorCode,
                                       String msg,
                                       String requestId) {

        sendErrorMessage(sideChannel, identifier, serviceId, version,
                errorCode, msg, requestId, false, true);
    }

    /**
     * Passes no request id and connectionFailed true, so the payload's authError is always true.
     * The authError argument only selects CON_RESP when true or !interd_con_resp when false.
     */
    public static void sendAuthError(MessageSender sideChannel,
                               String identifier,
                               String serviceId,
                               String version,
                               int errorCode,
                               String msg,
                               boolean authError) {

        sendErrorMessage(sideChannel, identifier, serviceId, version,
               errorCode, msg, null, true, authError);
    }

    /**
     * The "authError" entry comes from connectionFailed, while authenticationFailed picks the
     * message type; both message types use "sc2" and "1". requestId is added only when it is
     * non-null.
     */
    public static void sendErrorMessage(MessageSender sideChannel,
                                        String identifier,
                                        String serviceId,
                                        String version,
                                        int errorCode,
                                        String msg,
                                        String requestId,
                                        boolean connectionFailed,
                                        boolean authenticationFailed) {

        GTLog.log(12, TAG, "sendRemoteErrorMessage() " + errorCode + " " + msg + "\n");

        Map<String, Object> errorMap = new HashMap<String, Object>(2);

        errorMap.put("code", errorCode);
        errorMap.put("message", msg);
        errorMap.put("authError", Boolean.valueOf(connectionFailed));
        if (requestId != null) {
            errorMap.put("requestId", requestId);
        }

        IccResolution iccResolution = new IccResolution(true, serviceId, version, null, null, identifier);

        if (authenticationFailed) {
            sideChannel.send(identifier, iccResolution, "sc2", "1", "CON_RESP", errorMap);
        } else {
            sideChannel.send(identifier, iccResolution, "sc2", "1", "!interd_con_resp", errorMap);
        }
    }

    /**
     * The remote DH key is set before getSharedKey is read for decryption. A failure while setting
     * it is only logged and decryption is still attempted; a null plaintext returns null.
     */
    public static byte[] decryptAuthKey(GTContainerCrypto container, byte[] remoteDHCommitment, byte[] encryptedData) {

        setRemotePublicDHKey(container, remoteDHCommitment);

        byte[] plainBytes = container.decryptDataUsingDerivedKey(encryptedData, container.getSharedKey());

        return ((plainBytes != null) ? extractAuthKey(plainBytes) : null);
    }


    /**
     * Expects plaintext JSON such as {"authKey":"<base64>"}, read with the platform default
     * charset. A parse failure or a missing authKey is logged and returns null.
     */
    public static byte[] extractAuthKey(byte[] resultBytes) {

        byte[] authKey = null;

        try {
            JSONObject resultObject = new JSONObject(new String(resultBytes));

            authKey = Base64.decode(resultObject.getString("authKey").getBytes(), Base64.DEFAULT);

        } catch (JSONException e) {
            GTLog.log(12, TAG, "extractAuthKey(): exception extracting auth key: " + e.getMessage() + "\n");
        }

        return authKey;

    }

    private static void setRemotePublicDHKey(GTContainerCrypto container, byte[] publicKey) {
        try {
            container.setRemotePublicKey(publicKey);
        } catch (Exception e) {
            GTLog.log(12, TAG, "setRemotePublicDHKey() - " + "failed with exception:" + e.getMessage());
        }
    }

    public static String toContainerString(GTContainerCrypto container, String value) {
        return container.toContainerString(value);
    }

    /**
     * Returns the sole element only when the list holds exactly one Serializable item, otherwise
     * null. parseMessage adds at most one element per call, which fits this shape.
     */
    public static Serializable getSingleSerializable(ArrayList<Object> arrayList) {
        if (arrayList != null && arrayList.size() == 1) {
            Object object = arrayList.get(0);
            if (object instanceof Serializable) {
                return (Serializable) object;
            }
        }
        return null;
    }

}
