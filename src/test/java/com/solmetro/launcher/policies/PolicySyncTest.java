/*
 * Tests PolicyManager's syncing of section policies with the web services' JSON store. The first
 * test seeds the store with one app's record, waits for the pull made at start, and checks
 * enabled, disabled and missing actions, plus the external policy cache. It then sets the host's
 * own policy and checks that a PUT followed by a POST adds the host's record and fills the
 * internal cache; a network loss and a reconnect then trigger another GET. The second test builds
 * PolicySyncService on a plain thread, which has no Looper.
 */
package com.solmetro.launcher.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmetro.enterprise.EnterpriseWebServices;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherTestSupport;
import com.solmetro.launcher.config.LauncherConfig;
import com.solmetro.launcher.controller.SectionDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PolicySyncTest {
    /**
     * Started only by the first test; tearDown stops it when set.
     */
    private EnterpriseWebServices services;

    @After
    public void tearDown() {
        if (services != null) services.stop();
    }

    /**
     * A section whose label and action are both the action name, so its policy key is the package
     * plus "." plus the action.
     */
    private static SectionDescriptor section(String pkg, String action) {
        return new SectionDescriptor(action, null, pkg, action, 1, true);
    }

    @Test
    public void policiesArePulledOnStartAndTheHostsArePutThenPostedWhenTheStoreHasNoRecord() throws Exception {
        LauncherTestSupport.resetLauncher();
        // A store record has the package as its id and one "package.action.name" key per action,
        // valued 1 for enabled and 0 for disabled.
        services = LauncherTestSupport.startServices(new JSONObject().put("jsonstore", new JSONObject().put("launcher",
                new JSONArray().put(new JSONObject().put("id", "com.solmetro.gcs")
                        .put("com.solmetro.gcs.action.email", 1).put("com.solmetro.gcs.action.tasks", 0)))));
        final String host = RuntimeEnvironment.getApplication().getPackageName();
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        HostingApp.getInstance().setAuthorized(true);

        final PolicyManager manager = PolicyManager.getInstance();
        // The pull runs off the main thread, so the test pumps the looper until email is enabled.
        LauncherTestSupport.waitFor(() -> manager.isPolicyEnabled(section("com.solmetro.gcs", "email")));
        assertFalse(manager.isPolicyEnabled(section("com.solmetro.gcs", "tasks")));
        // notes has no key in the record and counts as disabled.
        assertFalse(manager.isPolicyEnabled(section("com.solmetro.gcs", "notes")));
        // The cache key drops ".action": "com.solmetro.gcs.action.email" becomes
        // "com.solmetro.gcs.email".
        assertEquals(Boolean.TRUE, LauncherConfig.getPolicyPages(LauncherConfig.CachingPolicy.EXTERNAL).get("com.solmetro.gcs.email"));

        HashMap<String, Boolean> own = new HashMap<String, Boolean>();
        own.put(host + ".settings", true);
        HostingApp.getInstance().setSectionPolicy(own);
        // The store grows from one record to two once the host's own record is posted.
        LauncherTestSupport.waitFor(() -> services.getLauncherStore().length() == 2);
        // The start's GET comes first; the PUT of the host's record precedes the POST that finally
        // stores it.
        assertEquals(Arrays.asList("GET /jsonstore/launcher", "PUT /jsonstore/launcher", "POST /jsonstore/launcher"),
                services.getRequests());
        JSONObject stored = services.getLauncherStore().getJSONObject(1);
        assertEquals(host, stored.getString("id"));
        // The host's enabled settings policy is stored as 1.
        assertEquals(1, stored.getInt(host + ".action.settings"));
        assertTrue(manager.isPolicyEnabled(section(host, "settings")));
        assertEquals(Boolean.TRUE, LauncherConfig.getPolicyPages(LauncherConfig.CachingPolicy.INTERNAL).get(host + ".settings"));

        // the first network loss leaves the store's policies unapplied; the reconnect pulls them again
        network(false);
        // Checked without waiting, so network(false)'s idle must have applied the loss already.
        assertFalse(manager.isPolicyEnabled(section("com.solmetro.gcs", "email")));
        network(true);
        // The reconnect adds a fourth request, another GET of the launcher store.
        LauncherTestSupport.waitFor(() -> services.getRequests().size() == 4);
        assertEquals("GET /jsonstore/launcher", services.getRequests().get(3));
        LauncherTestSupport.waitFor(() -> manager.isPolicyEnabled(section("com.solmetro.gcs", "email")));
    }

    @Test
    public void theServiceCanBeMadeOnAThreadWithoutALooper() throws Exception {
        LauncherTestSupport.resetLauncher();
        LauncherTestSupport.settings(new JSONObject());
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        final PolicyManager manager = PolicyManager.getInstance();
        final Object[] made = {null};
        // A plain Thread has no Looper; any RuntimeException from the constructor is kept so the
        // assertion message shows it.
        Thread maker = new Thread(() -> {
            try {
                made[0] = new PolicySyncService(manager);
            } catch (RuntimeException e) {
                made[0] = e;
            }
        });
        maker.start();
        // The join is bounded; if the thread has not finished, made[0] is still null and the
        // assertion fails with "null".
        maker.join(15000);
        assertTrue(String.valueOf(made[0]), made[0] instanceof PolicySyncService);
    }

    /**
     * Sets a Wi-Fi active network in the given state, broadcasts the connectivity change, and
     * idles so receivers run before the caller checks.
     */
    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LauncherTestSupport.idle();
    }
}
