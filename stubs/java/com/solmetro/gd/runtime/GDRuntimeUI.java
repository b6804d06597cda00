/*
 * Stands in for the UI and security side of the GD runtime core (the native library behind
 * com.solmetro.gd.ndkproxy.ui, .enterprise, .clipboard and TEELoader/TAMAdapter), over GDRuntime's settings file:
 *   "disclaimer": {"id": 7, "message": "<disclaimer><dtext lang=\"en\" value=\"...\"/>...</disclaimer>"}
 *       shown until the user has seen it (kept in the runtime's directory);
 *   "clipboard": {"protected": true, "strict": false}   the copy/paste policy;
 *   "tee": {"supported": true, "smime": false}          whether the device's TEE is used;
 *   "pkcs12Requests": [{"id": 3, "status": 1, "message": "...", "details": "...", "info": "...",
 *       "requirePassword": true, "requireCert": false, "password": "..."}]   certificate password requests
 *       (status 1: PKCS12 file password, checked here; 0: one-time password, answered through the callback).
 * At each authorization it opens, through the UI state, the password screen of the PKCS12 requests not yet answered,
 * then the disclaimer while it is due (openScreens).
 * Split billing alerts are raised by the caller (alert); the data plan icon follows GDRuntime's data plan,
 * "not covered" unless a caller sets it.
 */
package com.solmetro.gd.runtime;

import android.content.Context;

import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.utils.ComponentHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class GDRuntimeUI {

    private static final GDRuntimeUI INSTANCE = new GDRuntimeUI();

    private Object pkcsPasswordUI;
    private Object splitBillingUI;
    private Class<?> tamAdapter;
    private final Set<String> pkcsDone = new HashSet<String>();
    private final Set<String> pkcsPostponed = new HashSet<String>();
    private String teeConfiguration;

    public static GDRuntimeUI getInstance() {
        return INSTANCE;
    }

    private static JSONObject settings(String name) {
        JSONObject o = GDRuntime.getInstance().getSettings().optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    private static Object call(Object target, String method, Class<?>[] types, Object... args) {
        try {
            Method m = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
        } catch (Exception e) {
            throw new IllegalStateException("runtime call-in " + method + " failed", e);
        }
    }

    // ---- screens opened at authorization ----

    private static final int DISCLAIMER_PRIORITY = 4;
    private static final int PKCS_PASSWORD_PRIORITY = 6;

    public void openScreens() {
        if (nextPkcsRequest() != null) {
            UIStateManager.getInstance().showView(new ComponentHolder.ComponentState(
                    ComponentHolder.ScreenType.UI_SCREEN_SMIME_PKCS12_PASSWORD, PKCS_PASSWORD_PRIORITY));
        }
        if (shouldShowDisclaimer()) {
            UIStateManager.getInstance().showView(new ComponentHolder.DisclaimerInstruction(DISCLAIMER_PRIORITY, getDisclaimerId()));
        }
    }

    // ---- disclaimer ----

    private File disclaimerShownFile(long id) {
        return new File(GDRuntime.getInstance().getContext().getDir("gd_runtime", Context.MODE_PRIVATE), "disclaimer_shown_" + id);
    }

    public boolean shouldShowDisclaimer() {
        JSONObject d = settings("disclaimer");
        return d.has("message") && !disclaimerShownFile(d.optLong("id")).exists();
    }

    public String getDisclaimerMessage() {
        return settings("disclaimer").optString("message", "");
    }

    public long getDisclaimerId() {
        return settings("disclaimer").optLong("id");
    }

    public void setDisclaimerShown(long id) {
        try {
            disclaimerShownFile(id).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- clipboard ----

    public boolean isClipboardProtected() {
        return settings("clipboard").optBoolean("protected", true);
    }

    public boolean isClipboardStrict() {
        return settings("clipboard").optBoolean("strict", false);
    }

    // ---- TEE and trusted application manager ----

    public boolean isTEESupported() {
        return settings("tee").optBoolean("supported", false);
    }

    public boolean isSMIMESupported() {
        return settings("tee").optBoolean("smime", false);
    }

    /** Loads the trusted applications from the image directory: fails when it holds no image. */
    public synchronized boolean configureTEE(String dataPath, String imagePath, int vsn) {
        String[] images = new File(imagePath).list();
        boolean found = false;
        for (int i = 0; images != null && i < images.length; i++) {
            found |= images[i].endsWith(".tlbin");
        }
        teeConfiguration = found && new File(dataPath).isDirectory() ? imagePath + " vsn " + vsn : null;
        return teeConfiguration != null;
    }

    public synchronized String getTEEConfiguration() {
        return teeConfiguration;
    }

    public synchronized void setTAMAdapter(Class<?> adapter) {
        tamAdapter = adapter;
    }

    /** The enterprise server sent an activation ticket for the trusted application manager. */
    public void sendTAMTicket(String ticket) {
        Class<?> adapter;
        synchronized (this) {
            adapter = tamAdapter;
        }
        call(adapter, "doActivationTask", new Class[]{String.class}, ticket);
    }

    // ---- split billing ----

    public synchronized void setSplitBillingUI(Object ui) {
        splitBillingUI = ui;
    }

    /** Raises one of the split billing alerts (showDataLimitAlert, ...); returns the user's choice code. */
    public Object alert(String alert) {
        Object ui;
        synchronized (this) {
            ui = splitBillingUI;
        }
        return call(ui, alert, new Class[0]);
    }

    /** Shows the data plan icon while the data plan is covered, hides it otherwise. */
    public void updateDataPlanIcon() {
        alert(GDRuntime.getInstance().isDataPlanCovered() ? "showDataPlanIcon" : "hideDataPlanIcon");
    }

    // ---- PKCS12 password requests ----

    public synchronized boolean setPkcsPasswordUI(Object ui) {
        pkcsPasswordUI = ui;
        return true;
    }

    private synchronized JSONObject pkcsRequest(String id) {
        JSONArray a = GDRuntime.getInstance().getSettings().optJSONArray("pkcs12Requests");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject r = a.optJSONObject(i);
            if (r.optString("id").equals(id) && !pkcsDone.contains(id)) {
                return r;
            }
        }
        return null;
    }

    /** The first request neither answered nor postponed, or null. */
    public synchronized JSONObject nextPkcsRequest() {
        JSONArray a = GDRuntime.getInstance().getSettings().optJSONArray("pkcs12Requests");
        for (int i = 0; a != null && i < a.length(); i++) {
            String id = a.optJSONObject(i).optString("id");
            if (!pkcsDone.contains(id) && !pkcsPostponed.contains(id)) {
                return a.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The user's answer (message type 0 OK, 2 later). A PKCS12 password (result code 1) is checked at once;
     * a one-time password's result goes back through handleResultWithDefId.
     */
    public boolean setPkcsPassword(int resultCode, String id, String password, int messageType) {
        JSONObject r = pkcsRequest(id);
        if (r == null) {
            return false;
        }
        boolean correct = r.optString("password").equals(password);
        synchronized (this) {
            if (messageType == 2) {
                pkcsPostponed.add(id);
                return true;
            }
            if (correct) {
                pkcsDone.add(id);
            }
        }
        if (resultCode != 1) {
            call(pkcsPasswordUI, "handleResultWithDefId", new Class[]{int.class, int.class, String.class},
                    Integer.parseInt(id), correct ? 0 : 1, correct ? "Password accepted" : "Password incorrect");
        }
        return correct;
    }

    public synchronized boolean resetPkcsDefinition(int id) {
        return pkcsRequest(Integer.toString(id)) != null && pkcsDone.add(Integer.toString(id));
    }

    private GDRuntimeUI() {
    }
}
