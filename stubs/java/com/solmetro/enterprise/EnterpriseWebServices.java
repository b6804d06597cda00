/*
 * Stands in for the enterprise web services the launcher calls: the GEMS json store (section policies), the
 * presence service and the directory service. One small HTTP server (com.sun.net.httpserver) on 127.0.0.1 that
 * keeps its state in memory, loaded from a data file:
 *   {"jsonstore": {"launcher": [{"id": "<pkg>", "<pkg>.action.<name>": 0|1}, ...]},
 *    "presence": {"<user id>": {"availability": 3500, "secondarypresence": "", "message": "...", "outofoffice": "..."}},
 *    "directory": {"<account>": {"DisplayName": "...", "GivenName": "...", "Surname": "...", "Photo": "<base64 jpeg>"}}}
 * Requests carry a GD auth token (X-Good-GD-AuthToken); it is checked against the token the GD runtime stand-in
 * makes for the launcher's challenge and this server's host. Presence subscriptions that give a push token
 * (X-Good-GNP-Token) are told of changes through the runtime's push channel; a token whose push failed is refused
 * (3002) when it comes again.
 */
package com.solmetro.enterprise;

import com.solmetro.gd.runtime.GDRuntime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EnterpriseWebServices implements HttpHandler {
    public static final String AUTH_CHALLENGE = "launcher";
    private static final int SUBSCRIPTION_NOT_FOUND = 2001, BAD_AUTH_TOKEN = 3001, BAD_PUSH_TOKEN = 3002;
    private static final int EXPIRY_SECONDS = 180;

    private final HttpServer server;
    private final JSONArray launcherStore;
    private final JSONObject presence;
    private final JSONObject directory;
    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    private final List<String> requestLog = new ArrayList<String>();
    private long sequence = 1;

    private static class Subscription {
        List<String> contacts = new ArrayList<String>();
        Map<String, Long> changedAt = new HashMap<String, Long>();
        String pushToken;
        boolean pushTokenBad;
    }

    private EnterpriseWebServices(JSONObject data) throws IOException {
        JSONObject store = data.optJSONObject("jsonstore");
        JSONArray launcher = store != null ? store.optJSONArray("launcher") : null;
        launcherStore = launcher != null ? launcher : new JSONArray();
        presence = data.has("presence") ? data.optJSONObject("presence") : new JSONObject();
        directory = data.has("directory") ? data.optJSONObject("directory") : new JSONObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static EnterpriseWebServices start(File dataFile) throws IOException, JSONException {
        return new EnterpriseWebServices(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD /path" of each request received, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requestLog);
    }

    /** Whether some presence subscription can be told of changes through push. */
    public synchronized boolean hasPushSubscriber() {
        for (Subscription s : subscriptions.values()) {
            if (s.pushToken != null && !s.pushTokenBad) return true;
        }
        return false;
    }

    public synchronized JSONArray getLauncherStore() {
        return launcherStore;
    }

    /** A user's presence changes (as the presence server learns it): subscribers are told through push. */
    public void setPresence(String userId, JSONObject state) throws JSONException {
        List<String> tokens = new ArrayList<String>();
        List<Subscription> pushed = new ArrayList<Subscription>();
        synchronized (this) {
            presence.put(userId.toLowerCase(), state);
            sequence++;
            for (Subscription s : subscriptions.values()) {
                if (s.contacts.contains(userId.toLowerCase())) {
                    s.changedAt.put(userId.toLowerCase(), sequence);
                    if (s.pushToken != null && !s.pushTokenBad) {
                        tokens.add(s.pushToken);
                        pushed.add(s);
                    }
                }
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            if (!GDRuntime.getInstance().pushMessage(tokens.get(i), "presence")) {
                synchronized (this) {
                    pushed.get(i).pushTokenBad = true;
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        Object answer;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                requestLog.add(method + " " + path);
                String token = exchange.getRequestHeaders().getFirst("X-Good-GD-AuthToken");
                boolean authorized = token != null
                        && token.equals(GDRuntime.getInstance().getAuthToken(AUTH_CHALLENGE, "127.0.0.1"));
                if (path.equals("/jsonstore/launcher")) {
                    if (!authorized) {
                        status = 401;
                        answer = null;
                    } else if (method.equals("GET")) {
                        answer = launcherStore;
                    } else {
                        JSONObject record = new JSONObject(body);
                        status = storeRecord(method, record);
                        answer = status < 300 ? record : null;
                    }
                } else if (!authorized) {
                    answer = error(BAD_AUTH_TOKEN);
                } else if (path.equals("/presence/subscriptions") && method.equals("POST")) {
                    answer = subscribe(new JSONObject(body), exchange.getRequestHeaders().getFirst("X-Good-GNP-Token"));
                } else if (path.startsWith("/presence/subscriptions/") && method.equals("GET")) {
                    answer = poll(path.substring("/presence/subscriptions/".length()), query,
                            exchange.getRequestHeaders().getFirst("X-Good-GNP-Token"));
                } else if (path.equals("/directoryservice/lookupuser") && method.equals("POST")) {
                    answer = lookupUser(new JSONObject(body));
                } else {
                    status = 404;
                    answer = null;
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = null;
        }
        byte[] out = answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
        if (out.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("errorCode", code));
    }

    // PUT replaces the record with the same id (404 when there is none); POST creates it; the record is echoed
    private int storeRecord(String method, JSONObject record) throws JSONException {
        String id = record.getString("id");
        for (int i = 0; i < launcherStore.length(); i++) {
            if (id.equals(launcherStore.getJSONObject(i).optString("id"))) {
                if (method.equals("POST")) return 409;
                launcherStore.put(i, record);
                return 200;
            }
        }
        if (method.equals("PUT")) return 404;
        launcherStore.put(record);
        return 201;
    }

    private JSONObject subscribe(JSONObject request, String pushToken) throws JSONException {
        Subscription s = new Subscription();
        JSONArray contacts = request.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            s.contacts.add(contacts.getString(i).toLowerCase());
        }
        s.pushToken = pushToken;
        subscriptions.put(request.getString("notify"), s);
        return answer(s.contacts);
    }

    private JSONObject poll(String clientId, String query, String pushToken) throws JSONException {
        Subscription s = subscriptions.get(clientId);
        if (s == null) return error(SUBSCRIPTION_NOT_FOUND);
        if (pushToken != null && pushToken.equals(s.pushToken) && s.pushTokenBad) return error(BAD_PUSH_TOKEN);
        if (pushToken != null && !pushToken.equals(s.pushToken)) {
            s.pushToken = pushToken;
            s.pushTokenBad = false;
        }
        long since = -1;
        if (query != null && query.startsWith("sequence=")) {
            since = Long.parseLong(query.substring("sequence=".length()));
        }
        List<String> changed = new ArrayList<String>();
        for (String id : s.contacts) {
            Long at = s.changedAt.get(id);
            if (since < 0 || (at != null && at > since)) changed.add(id);
        }
        return answer(changed);
    }

    private JSONObject answer(List<String> ids) throws JSONException {
        JSONArray contacts = new JSONArray();
        for (String id : ids) {
            JSONObject state = presence.optJSONObject(id);
            JSONObject contact = new JSONObject().put("id", id).put("sipaddress", "sip:" + id);
            if (state == null) {
                contact.put("error", "unknown contact");
            } else {
                for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    contact.put(key, state.get(key));
                }
            }
            contacts.put(contact);
        }
        return new JSONObject().put("sequence", sequence).put("expiry", EXPIRY_SECONDS).put("contacts", contacts);
    }

    private JSONObject lookupUser(JSONObject request) throws JSONException {
        JSONObject user = directory.optJSONObject(request.getString("SearchKey"));
        if (user == null) return error(SUBSCRIPTION_NOT_FOUND);
        JSONObject found = new JSONObject();
        JSONArray shape = request.getJSONArray("UserShape");
        for (int i = 0; i < shape.length(); i++) {
            if (user.has(shape.getString(i))) found.put(shape.getString(i), user.get(shape.getString(i)));
        }
        return found;
    }
}
