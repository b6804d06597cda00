/*
 * Sends the presence subscription requests and turns their responses into listener callbacks.
 * PresenceHandler calls requestSubscription for a new subscription (POST with the subscribed ids)
 * or updateSubscription for a poll (GET with the last sequence). Either request is dispatched only
 * when the RequestDispatcher is idle. The dispatcher returns results to onResponse, which accepts
 * a JSON array or a single object and passes each object to handleServerResponse. That method maps
 * error codes to PresenceActionListener calls. On success it stores the sequence, the retry
 * deadline and contact presence in PresenceService, then reports onSubscribed.
 */
package com.solmetro.launcher.presence;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import com.solmetro.launcher.comms.MediaType;
import com.solmetro.launcher.comms.PresenceClient;
import com.solmetro.launcher.comms.RequestBody;
import com.solmetro.launcher.comms.RequestDispatcher;
import com.solmetro.launcher.comms.ResponseCallback;
import com.solmetro.launcher.comms.ServiceRequest;
import com.solmetro.launcher.comms.ServiceResponse;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.UserIdProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the requests to the Presence Service.
 * Receives subscription responses and stores the contained contact presence.
 */
public class SubscriptionManager implements ResponseCallback {

    /**
     * Static, so it is generated once per process and reused by every later instance. It
     * identifies this client in the request body and in the poll URL.
     */
    private static String encodedClientId = null;
    private final PresenceClient serverSelector;
    private final RequestDispatcher requestQueue;
    private final PresenceActionListener callback;
    private final PresenceService contactStore;
    /**
     * elapsedRealtime deadline after which isRetryDue reports true. It is 0 until the first
     * success, so a fresh manager is already due.
     */
    private long retryAfterTime;
    /**
     * Server sequence echoed in polls; -1 until a success response supplies one.
     */
    protected long subscriptionSequence = -1;

    SubscriptionManager(PresenceClient serverSelector, PresenceActionListener callback) {
        this.serverSelector = serverSelector;
        this.callback = callback;
        contactStore = PresenceService.getInstance();
        requestQueue = new RequestDispatcher();
        requestQueue.setListener(this);
        if (encodedClientId == null) {
            generateClientId();
        }
    }

    /**
     * The push token is read once and used both for the header and for the stored request, so the
     * response handler knows exactly which token, if any, this request carried. Without a token,
     * only the auth header is sent.
     */
    private PresenceRequest buildRequest(String tagString, ServiceRequest.HttpMethod method, String url,
                                         String gdAuthToken, RequestBody requestBody) {
        String gnpToken = PushChannelManager.getInstance().getCurrentToken();
        boolean usePushChannel = gnpToken != null;
        ServiceRequest.RequestHeader[] requestHeaders = new ServiceRequest.RequestHeader[usePushChannel ? 2 : 1];
        requestHeaders[0] = new ServiceRequest.RequestHeader("X-Good-GD-AuthToken", gdAuthToken);
        if (usePushChannel) {
            requestHeaders[1] = new ServiceRequest.RequestHeader("X-Good-GNP-Token", gnpToken);
        }
        Logger.verbose(this, "Presence Service",
                serverSelector.toString());
        return new PresenceRequest(tagString, method, url, requestHeaders, requestBody, gnpToken);
    }

    private void setRetryDelay(long retryInSec) {
        // Seconds to milliseconds: an expiry of 180 sets the deadline to now + 180000.
        retryAfterTime = SystemClock.elapsedRealtime() + retryInSec * 1000;
    }

    private void handleServerResponse(PresenceRequest request, JSONObject jsonResponse) {
        JSONObject error = jsonResponse.optJSONObject("error");
        if (error != null) {
            // An absent errorCode reads as 0 and falls through to the last branch, which marks the
            // server failed and asks for a retry.
            int code = error.optInt("errorCode", 0);
            if (code == 2001) {
                //request not found
                Logger.info(this, "Presence Service", "handleServerResponse: SUBSCRIPTION_NOT_FOUND");
                callback.onSubscriptionNotFound();
            } else if (code == 3002) {
                //bad push token
                Logger.warn(this, "Presence Service", "handleServerResponse: bad GNP token");
                // The token this request carried, not the current one, so invalidateToken
                // reconnects only if it is still current.
                String token = request.getGnpToken();
                if (token != null)
                    PushChannelManager.getInstance().invalidateToken(token);
                callback.onBadGnpToken();
            } else if (code == 3001) {
                Logger.warn(this, "Presence Service", "handleServerResponse: bad gd auth token, requesting new token");
                callback.onBadAuthToken();
            } else {
                Logger.warn(this, "Presence Service", "handleServerResponse: error code: " + code);
                //assume problem with this server
                serverSelector.markCurrentFailed();
                callback.onRetryNeeded();
            }
        } else {
            //success
            Logger.info(this, "Presence Service", "handleServerResponse: success response");
            // Keeps the previous sequence when the field is missing.
            subscriptionSequence = jsonResponse.optLong("sequence", subscriptionSequence);
            // A missing expiry defaults to 180 s, which also sets the retry deadline.
            int expiry = jsonResponse.optInt("expiry", 60 * 3);
            setRetryDelay(expiry);
            JSONArray contacts = jsonResponse.optJSONArray("contacts");
            if (contacts != null) {
                storeContacts(contacts);
            } else {
                Logger.info(this, "Presence Service", "handleServerResponse: responses json doesn't contain any contacts info");
            }
            // Reports whether this request used the push channel, which decides between REFRESH
            // and POLL in the handler.
            callback.onSubscribed(request.hasGnpToken(), expiry);
        }
    }

    /**
     * Success needs an HTTP success with a body and a media type. The body is parsed as an array,
     * or as one object wrapped in a one-element array. Anything else, or an unsuccessful response,
     * marks the server failed and asks for a retry. Each object in the array triggers its own
     * callback.
     */
    @Override
    public void onResponse(final ServiceRequest originalRequest, ServiceResponse serviceResponse) {
        PresenceRequest presenceRequest = (PresenceRequest) originalRequest;
        RequestBody body = serviceResponse.getBody();
        JSONArray jsonArrayResponse = null;
        boolean failed = false;
        if (serviceResponse.isSuccessful() && body.getMediaType() != null && body.getBody() != null) {
            try {
                jsonArrayResponse = new JSONArray(body.getBodyString());
            } catch (JSONException jsex) {
                //not a valid array. Wrap in a new array then.
                try {
                    JSONObject jsonObject = new JSONObject(body.getBodyString());
                    jsonArrayResponse = new JSONArray();
                    jsonArrayResponse.put(jsonObject);
                } catch (JSONException jse) {
                    failed = true;
                }
            }
        } else {
            failed = true;
        }
        if (failed) {
            //assume problem with this server
            Logger.info(this, "Presence Service", "handleServerResponse: request " + presenceRequest.getTag() + " failed: " + serviceResponse.getHttpStatus());
            serverSelector.markCurrentFailed();
            callback.onRetryNeeded();
        } else {
            try {
                // An element that is not an object throws and ends the loop, but earlier elements
                // have already been handled.
                for (int i = 0; i < jsonArrayResponse.length(); i++) {
                    handleServerResponse(presenceRequest, jsonArrayResponse.getJSONObject(i));
                }
            } catch (JSONException jse) {
                //well, we tried our best
            }
        }
    }

    /**
     * A JSON error while building the body is logged, and the request is still sent with the
     * fields already put. When the dispatcher is busy nothing is sent and no callback follows, so
     * the handler's action stays pending; PresenceHandler calls this only when isQueueBusy is
     * false.
     */
    void requestSubscription(String gdAuthToken) {
        Logger.info(this, "Presence Service", "requestSubscription for " +
                Logger.toLogString(contactStore.getSubscribedIds()));
        String serverUrl = serverSelector.getCurrentServerUrl();
        if (serverUrl == null) {
            Logger.info(this, "Presence Service", "updateSubscription: no servers right now");
            callback.onRetryNeeded();
        } else {
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("userid", UserIdProvider.getUserId());
                jsonRequest.put("notify", encodedClientId);
                jsonRequest.put("contacts", new JSONArray(contactStore.getSubscribedIds()));
                jsonRequest.put("expiry", -1);
            } catch (JSONException je) {
                Logger.info(this, "Presence Service", "JSONException occured when updating presence subscription.");
            }
            PresenceRequest presenceRequest;
            if (requestQueue.isIdle()) {
                RequestBody requestBody = new RequestBody(MediaType.JSON, jsonRequest);
                presenceRequest = buildRequest("requestSubscription", ServiceRequest.HttpMethod.POST, String.format("%s/presence/subscriptions", serverUrl), gdAuthToken, requestBody);
                requestQueue.dispatch(presenceRequest);
            }

        }
    }

    /**
     * Entries that are not objects are skipped. Only entries with no error, or whose error reads
     * as the string "null", go to PresenceService.
     */
    protected synchronized void storeContacts(JSONArray contacts) {
        if (contacts == null) {
            return;
        }
        int length = contacts.length();
        for (int i = 0; i < length; i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact == null) {
                continue;
            }
            String error = contact.optString("error", null);
            if (error == null || "null".equals(error)) {
                contactStore.updatePresence(contact);
            }
        }
    }

    boolean isQueueBusy() {
        return !requestQueue.isIdle();
    }

    @SuppressLint("DefaultLocale")
    void updateSubscription(String gdAuthToken) {
        Logger.info(this, "Presence Service", "updateSubscription");
        String serverUrl = serverSelector.getCurrentServerUrl();
        if (serverUrl == null) {
            Logger.info(this, "Presence Service", "updateSubscription: no servers right now");
            callback.onRetryNeeded();
        } else {
            PresenceRequest presenceRequest;
            if (requestQueue.isIdle()) {
                presenceRequest = buildRequest("getSubscription", ServiceRequest.HttpMethod.GET, String.format("%s/presence/subscriptions/%s?sequence=%d", serverUrl, encodedClientId, subscriptionSequence), gdAuthToken, null);
                requestQueue.dispatch(presenceRequest);
            }
        }
    }

    /**
     * Strictly after the deadline, so this is also true for a manager that has not yet had a
     * success.
     */
    boolean isRetryDue() {
        return SystemClock.elapsedRealtime() > retryAfterTime;
    }

    /**
     * Joins a random 64-bit number with the device model and manufacturer. The result is
     * URL-encoded because it goes into the poll path.
     */
    protected void generateClientId() {
        String id = UUID.randomUUID().getMostSignificantBits() + "_" + Build.MODEL + "_" + Build.MANUFACTURER;
        try {
            encodedClientId = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //shouldn't happen, but at least something usable
            encodedClientId = "" + UUID.randomUUID().getMostSignificantBits();
        }
    }
}
