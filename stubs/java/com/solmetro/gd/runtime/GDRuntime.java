/*
 * Stands in for the GD runtime core (the native library behind com.solmetro.gd.ndkproxy) and the enterprise
 * control server it talks to. It authorizes the container when the app asks (the sign-in stand-in), can lock and
 * wipe it, keeps the container key, and serves the enterprise data (application policy and config, user id,
 * servers per service, push channels, log upload) from a settings file a run or test points at
 * (setSettingsFile, or the system property "gd.settings"). Entitlements and the data plan answer "not entitled" /
 * "not covered" unless a caller sets them (setEntitlement, setDataPlanCovered).
 *
 * Settings file (JSON): {"userId": "...", "applicationPolicy": {...}, "applicationConfig": {...},
 *   "servers": {"<service id>": [{"server": "127.0.0.1", "port": 8080, "priority": 1}]},
 *   "logUploadUrl": "http://127.0.0.1:<port>/...", "passwordEnabled": false}
 */
package com.solmetro.gd.runtime;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Base64;

import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.GDStateListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GDRuntime {

    /** What a push channel hears from the runtime. */
    public interface PushReceiver {
        void onOpen(String token);
        void onMessage(String message);
        void onClose(String token);
        void onError(int code);
    }

    private static final GDRuntime INSTANCE = new GDRuntime();

    private Context context;
    private GDStateListener events;
    private File settingsFile;
    private JSONObject settings;
    private boolean authorized;
    private Boolean wiped;
    private boolean dataPlanCovered;
    private final Map<String, List<String>> entitlements = new HashMap<String, List<String>>();
    private final Map<String, PushReceiver> channels = new HashMap<String, PushReceiver>();

    public static GDRuntime getInstance() {
        return INSTANCE;
    }

    /** Starts the runtime for this application; events go to the given listener (any thread). */
    public synchronized void start(Context context, GDStateListener events) {
        this.context = context.getApplicationContext();
        this.events = events;
    }

    /** Forgets what the runtime holds in memory, as a new process would (files on disk stay). */
    public synchronized void reset() {
        context = null;
        events = null;
        settingsFile = null;
        settings = null;
        authorized = false;
        wiped = null;
        dataPlanCovered = false;
        entitlements.clear();
        channels.clear();
    }

    public synchronized Context getContext() {
        if (context == null) {
            context = ActivityThread.currentApplication();
        }
        return context;
    }

    // ---- settings ----

    public synchronized void setSettingsFile(File file) {
        settingsFile = file;
        settings = null;
        settings();
    }

    /** The settings as read, for the runtime's UI side (GDRuntimeUI). */
    public JSONObject getSettings() {
        return settings();
    }

    private synchronized JSONObject settings() {
        if (settings == null) {
            settings = new JSONObject();
            File f = settingsFile;
            if (f == null && System.getProperty("gd.settings") != null) {
                f = new File(System.getProperty("gd.settings"));
            }
            try {
                if (f != null) {
                    settings = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException("GD settings file unreadable: " + f, e);
            }
        }
        return settings;
    }

    /** Reads the settings file again; a changed policy or config is announced as the server would push it. */
    public void reloadSettings() {
        Map<String, Object> policy = getApplicationPolicy();
        Map<String, Object> config = getApplicationConfig();
        synchronized (this) {
            settings = null;
        }
        Map<String, Object> newPolicy = getApplicationPolicy();
        Map<String, Object> newConfig = getApplicationConfig();
        GDStateListener l = listener();
        if (l != null && authorized) {
            if (!newPolicy.equals(policy)) {
                l.onUpdatePolicy(newPolicy);
            }
            if (!newConfig.equals(config)) {
                l.onUpdateConfig(newConfig);
            }
        }
    }

    public Map<String, Object> getApplicationPolicy() {
        return toMap(settings().optJSONObject("applicationPolicy"));
    }

    public Map<String, Object> getApplicationConfig() {
        return toMap(settings().optJSONObject("applicationConfig"));
    }

    public String getUserId() {
        return settings().optString("userId", null);
    }

    public boolean isPasswordEnabled() {
        return settings().optBoolean("passwordEnabled", false);
    }

    /** The servers the enterprise configured for a service, as GDAppServer entries. */
    public List<GDAppServer> getServers(String serviceId) {
        List<GDAppServer> list = new ArrayList<GDAppServer>();
        JSONObject servers = settings().optJSONObject("servers");
        JSONArray a = servers == null ? null : servers.optJSONArray(serviceId);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            list.add(new GDAppServer(s.optString("server"), s.optInt("port"), s.optInt("priority")));
        }
        return list;
    }

    // ---- container state ----

    public synchronized boolean isAuthorized() {
        return authorized;
    }

    public synchronized boolean isWiped() {
        if (wiped == null) {
            if (getContext() == null) {
                return false;
            }
            wiped = new File(runtimeDir(), "wiped").exists();
        }
        return wiped;
    }

    /** The sign-in: authorizes the container unless it has been wiped. */
    public void authorize() {
        synchronized (this) {
            if (isWiped()) {
                return;
            }
            authorized = true;
        }
        GDStateListener l = listener();
        if (l != null) {
            l.onAuthorized();
        }
        GDRuntimeUI.getInstance().openScreens();
    }

    public void lock() {
        synchronized (this) {
            authorized = false;
        }
        GDStateListener l = listener();
        if (l != null) {
            l.onLocked();
        }
    }

    /** Wipes the container: its files, databases and key are gone and it can't be authorized again. */
    public void wipe() {
        synchronized (this) {
            authorized = false;
            deleteTree(getContainerDir());
            new File(runtimeDir(), "key").delete();
            try {
                new File(runtimeDir(), "wiped").createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wiped = true;
        }
        GDStateListener l = listener();
        if (l != null) {
            l.onWiped();
        }
    }

    /** The container's own directory (not one of the folders the app clears at start). */
    public File getContainerDir() {
        return getContext().getDir("gd_container", Context.MODE_PRIVATE);
    }

    private File runtimeDir() {
        return getContext().getDir("gd_runtime", Context.MODE_PRIVATE);
    }

    /** The container's 256-bit key; made on first use and kept until a wipe. */
    public synchronized byte[] getContainerKey() {
        File f = new File(runtimeDir(), "key");
        try {
            if (!f.exists()) {
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                OutputStream out = new FileOutputStream(f);
                out.write(key);
                out.close();
            }
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A token the enterprise servers accept for this user: HMAC of the user id, challenge and server. */
    public String getAuthToken(String challenge, String server) {
        if (!isAuthorized()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getContainerKey(), "HmacSHA256"));
            byte[] sig = mac.doFinal((getUserId() + "|" + challenge + "|" + server).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sig, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- ICC identity ----

    /** The number the enterprise gave this user (0 when the settings name no user). */
    public int getEnterpriseUserNumber() {
        String user = getUserId();
        return user == null ? 0 : user.hashCode() & 0x7fffffff;
    }

    /** The certificate this container shows its ICC peers: the user's number and the container's own id. */
    public byte[] getContainerCertificate() {
        try {
            byte[] id = MessageDigest.getInstance("SHA-256").digest(getContainerKey());
            String cert = "gd-container:" + getEnterpriseUserNumber() + ":" + Base64.encodeToString(id, Base64.NO_WRAP);
            return cert.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a peer's certificate belongs to a container of the same enterprise user. */
    public boolean isSameEnterpriseUser(byte[] peerCertificate) {
        String[] parts = new String(peerCertificate, StandardCharsets.UTF_8).split(":");
        return parts.length == 3 && parts[1].equals(String.valueOf(getEnterpriseUserNumber()));
    }

    // ---- entitlements and data plan ----

    public synchronized List<String> getEntitlementVersions(String entitlementId) {
        List<String> v = entitlements.get(entitlementId);
        return v == null ? Collections.<String>emptyList() : new ArrayList<String>(v);
    }

    public void setEntitlement(String entitlementId, List<String> versions) {
        synchronized (this) {
            entitlements.put(entitlementId, new ArrayList<String>(versions));
        }
        GDStateListener l = listener();
        if (l != null) {
            l.onUpdateEntitlements();
        }
    }

    public synchronized boolean isDataPlanCovered() {
        return dataPlanCovered;
    }

    public void setDataPlanCovered(boolean covered) {
        synchronized (this) {
            dataPlanCovered = covered;
        }
        GDStateListener l = listener();
        if (l != null) {
            l.onUpdateDataPlan();
        }
    }

    // ---- push ----

    public void openPushChannel(PushReceiver receiver) {
        String token;
        synchronized (this) {
            if (!authorized) {
                token = null;
            } else {
                token = UUID.randomUUID().toString();
                channels.put(token, receiver);
            }
        }
        if (token == null) {
            receiver.onError(0);
        } else {
            receiver.onOpen(token);
        }
    }

    public void closePushChannel(String token) {
        PushReceiver r;
        synchronized (this) {
            r = channels.remove(token);
        }
        if (r != null) {
            r.onClose(token);
        }
    }

    /** The push server sends a message to the channel holding this token; false if there is none. */
    public boolean pushMessage(String token, String message) {
        PushReceiver r;
        synchronized (this) {
            r = channels.get(token);
        }
        if (r != null) {
            r.onMessage(message);
        }
        return r != null;
    }

    // ---- logs ----

    public File getLogFile() {
        return new File(runtimeDir(), "gd.log");
    }

    public synchronized void log(String line) {
        if (getContext() == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(getLogFile(), true);
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            // nowhere to log to
        }
    }

    /** Sends the log file to the enterprise's log upload server; true when it answered 2xx. */
    public boolean uploadLogs() {
        String url = settings().optString("logUploadUrl", null);
        if (url == null) {
            return false;
        }
        try {
            byte[] body = getLogFile().exists() ? Files.readAllBytes(getLogFile().toPath()) : new byte[0];
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            c.setRequestProperty("X-GD-User", String.valueOf(getUserId()));
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int code = c.getResponseCode();
            c.disconnect();
            return code / 100 == 2;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the log file into the application's files folder. */
    public File exportLogFile() throws IOException {
        File target = new File(getContext().getFilesDir(), "gd_log.txt");
        target.getParentFile().mkdirs();
        InputStream in = getLogFile().exists() ? new FileInputStream(getLogFile()) : null;
        OutputStream out = new FileOutputStream(target);
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        if (in != null) {
            in.close();
        }
        return target;
    }

    // ---- helpers ----

    private synchronized GDStateListener listener() {
        return events;
    }

    private static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> it = o == null ? Collections.<String>emptyIterator() : o.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, toJava(o.opt(k)));
        }
        return map;
    }

    private static Object toJava(Object v) {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(toJava(((JSONArray) v).opt(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    private GDRuntime() {
    }
}
