/*
 * Syncs launcher policies with the server through a small state machine. Construction starts a
 * Timer poll for the server URL and auth token. Once both are found, a task on the handler moves
 * the service to STARTED, which builds the request factory and passes straight on to READY. send
 * moves READY to BUSY, and the response moves it back, so a new request is accepted only in READY
 * with an idle channel. Responses are parsed from JSON into maps of policy key to Boolean and
 * handed to the PolicyListener, which also hears every state change.
 */
package com.solmetro.launcher.policies;

import android.os.Handler;
import android.os.Looper;

import com.solmetro.launcher.comms.ConnectivityMonitor;
import com.solmetro.launcher.comms.PresenceClient;
import com.solmetro.launcher.comms.RequestDispatcher;
import com.solmetro.launcher.comms.ResponseCallback;
import com.solmetro.launcher.comms.ServiceRequest;
import com.solmetro.launcher.comms.ServiceResponse;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicySyncService implements ResponseCallback {
    private PresenceClient gemsService;
    private RequestDispatcher channel;
    private PolicyListener listener;
    private Timer pollTimer;
    private PolicyRequestFactory requestFactory;

    private SyncState state = SyncState.OFFLINE;
    private Handler handler;

    String serverUrl = null;
    String authToken  = null;
    /**
     * Updated by NetworkStateListener; the constructor enters INITIAL regardless of its value.
     */
    boolean networkAvailable = ConnectivityMonitor.getInstance().isConnected();

    private final EventBus.EventListener networkListener = new NetworkStateListener(this);

    /**
     * setState accepts only certain transitions; requests for CONFIGURED or CONNECTED are ignored.
     */
    public enum SyncState { INITIAL, STARTED, CONFIGURED, CONNECTED, OFFLINE, READY, BUSY }

    public PolicySyncService(PolicyListener lst) {

        // Handler needs a Looper on the constructing thread, so one is prepared when the thread
        // has none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        handler = new Handler();

        gemsService = new PresenceClient("com.solmetro.gdservice.enterprise.followme");
        listener = lst;
        channel = new RequestDispatcher();
        channel.setListener(this);

        // From the initial OFFLINE this starts the configuration poll and reports INITIAL to the
        // listener.
        setState(SyncState.INITIAL);
        requestFactory = null;

        EventBus.register(networkListener, Boolean.class, "network_availability_state");
    }

    private String toActionName(String policy) {
        // Inserts ".action." before the last segment: "com.a.open" becomes "com.a.action.open",
        // the key form stored on the server.
        return new StringBuilder(policy.substring(0, policy.lastIndexOf('.'))).append(".action.").append(policy.substring(policy.lastIndexOf('.') + 1)).toString();
    }

    private String toPolicyKey(String action) {
        // Reverses toActionName for keys of that shape: "com.a.action.open" becomes "com.a.open".
        return action.replaceFirst(".action.", ".");
    }

    private HashMap parsePolicies(PolicyRequestFactory.PolicyRequestType requestType, ServiceResponse resp) {
        // Stays null when the body is absent, JSON parsing fails, or the request type is neither
        // of the two handled below.
        HashMap rv = null;
        if (resp.getBody().getBody() != null) {
            try {
                if (requestType == PolicyRequestFactory.PolicyRequestType.REQUEST_POLICIES_ALL) {
                    String payload = resp.getBody().getBodyString();
                    // The GET response is a JSON array of per-package records; an empty body means
                    // no records.
                    rv = payload.isEmpty() ? new HashMap() : parseArray(new JSONArray(payload));

                } else if (requestType == PolicyRequestFactory.PolicyRequestType.REQUEST_POLICIES_PACKAGE) {
                    rv = parseObject(new JSONObject(resp.getBody().getBodyString()));
                }

            } catch (JSONException ignored) {
            }
        }

        return rv;
    }

    private HashMap parseArray(JSONArray array) throws JSONException {
        return parseArrayExcluding(array, null);
    }

    private HashMap parseArrayExcluding(JSONArray array, String idToExclude) throws JSONException {
        HashMap rv = new HashMap();
        JSONObject item;

        for (int i = 0; i < array.length(); i++) {
            try {
                item = (JSONObject) array.get(i);
            } catch (JSONException ex) {
                // If an element cannot be read, the whole result becomes null rather than a
                // partial map.
                rv = null;
                break;
            }

            // "id" names the package of a record and is removed so only action keys become
            // policies; when records share a key, the later one wins.
            if (idToExclude == null || !idToExclude.equals(item.getString("id"))) {
                item.remove("id");
                rv.putAll(parseObject(item));
            }
        }

        return rv;
    }

    private HashMap parseObject(JSONObject object) {
        HashMap rv = new HashMap();

        Iterator<String> keys = object.keys();
        String key;

        while (keys.hasNext()) {
            key = keys.next();
            // Only the value 1 means enabled; 0, other numbers and missing or non-numeric values
            // all become false.
            Boolean value = object.optInt(key, 0) == 1;
            rv.put(toPolicyKey(key), value);
        }

        return rv;
    }

    void setState(SyncState newState) {
        Logger.debug(PolicySyncService.class, "Policies SyncService state " + newState);

        // INITIAL only from OFFLINE, STARTED only from INITIAL, READY from STARTED or BUSY, BUSY
        // only from READY, OFFLINE from anywhere; anything else returns without change or
        // notification.
        switch(newState) {
            case INITIAL:
                if (state == SyncState.OFFLINE) {
                    startConfigPoll();
                }
                else {
                    return;
                }
                break;

            case STARTED:
                if (state == SyncState.INITIAL) {
                    // The finished poll is dropped and the factory is built from the serverUrl and
                    // authToken that ConfigReceivedTask set just before.
                    pollTimer = null;
                    requestFactory = new PolicyRequestFactory(serverUrl, authToken);
                }
                else {
                    return;
                }
                break;

            case READY:
                if (state != SyncState.BUSY && state != SyncState.STARTED) {
                    return;
                }
                break;

            case BUSY:
                if (state != SyncState.READY) {
                    return;
                }
                break;

            case OFFLINE:
                break;

            default:
                return;
        }

        // The listener hears only real changes, with the previous state, so a repeated OFFLINE is
        // silent.
        if (state != newState) {
            SyncState oldState = state;
            state = newState;
            listener.onStateChanged(state, oldState);

            // STARTED is transient: right after its notification the service moves to READY,
            // giving PolicyManager the STARTED to READY step it waits for.
            if (newState == SyncState.STARTED) {
                setState(SyncState.READY);
            }
        }
    }

    private synchronized boolean send(ServiceRequest req) {
        return sendIfReady(req, false);
    }

    /**
     * Marks the service BUSY before dispatching. If the dispatcher rejects the request, the
     * service returns to READY and false goes back so callers can retry. force skips the readiness
     * check, which allows the follow-up POST while still BUSY.
     */
    private synchronized boolean sendIfReady(ServiceRequest req, boolean force) {
        boolean rv = false;

        if (force || isReady()) {
            setState(SyncState.BUSY);
            rv = channel.dispatch(req);
            if (!rv) {
                setState(SyncState.READY);
            }
        }

        return rv;
    }

    /**
     * Package "com.a" with {"com.a.open": true} gives {"id":"com.a","com.a.action.open":1}; a JSON
     * error leaves the body partly filled.
     */
    private JSONObject buildPushBody(String packageName, Map policies) {
        JSONObject rv = new JSONObject();

        try {
            rv.put("id", packageName);

            for (Map.Entry<String, Object> policy : (Set<Map.Entry>) policies.entrySet()) {
                rv.put(toActionName(policy.getKey()), (boolean) policy.getValue() ? 1 : 0);
            }
        } catch (JSONException ignored) {
        }

        return rv;
    }

    private void startConfigPoll() {
        pollTimer = new Timer();
        Logger.debug(PolicySyncService.class, "Retrieving service configuration");
        // Tries immediately and then every 500 ms on the Timer's own thread.
        pollTimer.schedule(new ConfigPollTask(), 0, 500);
    }

    @Override
    public void onResponse(ServiceRequest req, ServiceResponse resp) {
        // The tag set by PolicyRequestFactory names the request type.
        PolicyRequestFactory.PolicyRequestType requestType = PolicyRequestFactory.PolicyRequestType.valueOf(req.getTag());

        if (listener != null) {
            Logger.info(PolicySyncService.class, "Response received: \nStatus :" + resp.getHttpStatus());

            if (resp.isSuccessful()) {
                switch (requestType) {
                    case REQUEST_POLICIES_ALL:
                        listener.onPoliciesReceived(parsePolicies(requestType, resp));
                        break;

                    case REQUEST_POLICIES_PACKAGE:
                        listener.onPoliciesPushed(parsePolicies(requestType, resp));
                        break;

                    case REQUEST_STORE_PACKAGE_POLICIES:
                        listener.onStoreResult(true);
                        break;

                    case REQUEST_UPDATE_PACKAGE_POLICIES:
                        listener.onUpdateResult(true);
                        break;
                }

            } else if (requestType == PolicyRequestFactory.PolicyRequestType.REQUEST_UPDATE_PACKAGE_POLICIES && resp.getHttpStatus() == 404) {
                // A 404 on the update means the jsonstore record does not exist yet, so the same
                // URL, headers and body go out as a POST with force, since the state is still
                // BUSY.
                Logger.info(PolicySyncService.class, "Policies record not found in jsonstore. Creating record on server.");

                // policies not yet exist. Create new one, using the body from update request
                sendIfReady(new ServiceRequest(req.getTag(), ServiceRequest.HttpMethod.POST, req.getUrl(), req.getHeaders(), req.getBody()), true);

                // Skipping the move to READY keeps the service BUSY until the POST's response
                // arrives; that response still carries the update tag, so its success reaches
                // onUpdateResult.
                return;
            }

            // Any other response, successful or not, frees the service for the next request.
            setState(SyncState.READY);
        }
    }

    /**
     * Makes at most three attempts. When no server URL is known yet it asks for a server refresh
     * so a later tick may find one.
     */
    class ConfigPollTask extends TimerTask {
        final PolicySyncService owner = PolicySyncService.this;
        private int retriesLeft = 3;

        @Override
        public void run() {
            String newServerUrl = gemsService.getCurrentServerUrl();

            if (newServerUrl != null) {
                String newAuthToken = NetworkUtils.getAuthToken(newServerUrl);

                if (newAuthToken != null) {
                    // Posted to the handler so the state change happens on the handler's thread
                    // rather than the Timer's.
                    handler.post(new ConfigReceivedTask(this, newServerUrl, newAuthToken));

                    cancel();
                    return;
                }
            }
            else {
                gemsService.refreshServers();
            }

            --retriesLeft;

            // After three failed ticks the poll stops and the service stays INITIAL; a new poll
            // starts only after going OFFLINE and back.
            if (retriesLeft <= 0) {
                cancel();
            }
        }
    }

    public boolean isReady() {
        return state == SyncState.READY && channel.isIdle();
    }

    public boolean pushPolicies(String packageName, Map updatedPolicies) {
        // False when no factory exists yet, the service is not ready, or dispatch fails; the retry
        // tasks rely on this to repost.
        return requestFactory != null && send(requestFactory.buildPutRequest(buildPushBody(packageName, updatedPolicies)));
    }

    public boolean pullPolicies() {
        return requestFactory != null && send(requestFactory.buildGetRequest());
    }
}
