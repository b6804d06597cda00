/*
 * Robolectric tests of GDAndroid running on a GDRuntime read from a JSON settings file. They cover
 * authorization on activityInit, lock and wipe, announced policy changes, entitlement answers and
 * service lookup through the services registry. A static recorder listener appends each state
 * callback to a shared list and adds "@other" when the callback runs off the main thread, so
 * comparing against plain names also proves main-thread delivery. Callbacks are queued, so each
 * scenario idles the main looper before checking the list.
 */
package com.solmetro.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.utils.AuthorizationUtils;
import com.solmetro.gd.utils.ContainerState;
import com.solmetro.gt.gfe.util.GTServiceDiscovery;
import com.solmetro.gt.gfe.util.ServiceItem;
import com.solmetro.gt.gfe.util.ServicesRegistryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class GDAndroidTest {
    static final List<String> events = new ArrayList<String>();

    static final GDStateListener RECORDER = new GDStateListener() {
        void add(String e) { events.add(e + (Looper.myLooper() == Looper.getMainLooper() ? "" : "@other")); }
        public void onAuthorized() { add("authorized"); }
        public void onLocked() { add("locked"); }
        public void onWiped() { add("wiped"); }
        public void onUpdateConfig(Map<String, Object> c) { add("config " + c); }
        public void onUpdatePolicy(Map<String, Object> p) { add("policy " + p); }
        public void onUpdateServices() { add("services"); }
        public void onUpdateEntitlements() { add("entitlements"); }
        public void onUpdateDataPlan() { add("dataplan"); }
    };

    /**
     * A fresh settings file is written before each test; changedPolicyAndConfigAreAnnounced
     * rewrites it in place.
     */
    File settings;

    /** A fresh runtime pointed at a settings file, and the app's activity initialised. */
    static Activity startAuthorized(File settings) {
        // Resetting before the settings file is set keeps state from an earlier test out of the
        // new scenario.
        GDRuntime.getInstance().reset();
        GDRuntime.getInstance().setSettingsFile(settings);
        events.clear();
        GDAndroid.getInstance().setGDStateListener(RECORDER);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GDAndroid.getInstance().activityInit(activity);
        // This runs the queued callbacks, so callers start with events holding just "authorized".
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static File settings(String json) throws Exception {
        File f = File.createTempFile("gdsettings", ".json");
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // maxTabs 3, copyPasteOn false and a one-server list are the values the first test reads
        // back.
        settings = settings("{\"userId\":\"u1\",\"applicationPolicy\":{\"maxTabs\":3},"
                + "\"applicationConfig\":{\"copyPasteOn\":false,\"servers\":[\"a\"]}}");
    }

    @Test
    public void activityInitAuthorizesOnTheMainThreadAndServesTheEnterpriseData() {
        GDRuntime.getInstance().reset();
        GDRuntime.getInstance().setSettingsFile(settings);
        events.clear();
        GDAndroid.getInstance().setGDStateListener(RECORDER);
        GDAndroid.getInstance().activityInit(Robolectric.buildActivity(Activity.class).create().get());
        // Nothing is recorded before idling, because authorization reaches the listener through
        // the main looper and not inside activityInit.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("authorized"), events);
        AuthorizationUtils.checkAuthorized();

        // assertEquals(Object, Object) boxes 3 to Integer, so the policy map must hold the number
        // as an Integer, not a Long or Double.
        assertEquals(3, GDAndroid.getInstance().getApplicationPolicy().get("maxTabs"));
        assertEquals(false, GDAndroid.getInstance().getApplicationConfig().get("copyPasteOn"));
        assertEquals(Arrays.asList("a"), GDAndroid.getInstance().getApplicationConfig().get("servers"));
        assertEquals("2.1.0.0", GDAndroid.getVersion());
        // This returns false while authorized; the wipe test shows it throws GDNotAuthorizedError
        // once the container is wiped.
        assertFalse(GDAndroid.getInstance().openChangePasswordUI());
    }

    @Test
    public void lockAndWipeReachTheListenerAndAWipedContainerStaysClosed() {
        startAuthorized(settings);
        GDRuntime.getInstance().lock();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // checkAuthorized throws GDNotAuthorizedError while the container is locked.
            AuthorizationUtils.checkAuthorized();
            fail();
        } catch (GDNotAuthorizedError expected) {
        }
        // Initialising again after the lock authorizes again and gives the second "authorized".
        // The init after the wipe adds nothing, so the list ends at "wiped".
        GDAndroid.getInstance().activityInit(Robolectric.buildActivity(Activity.class).create().get());
        GDRuntime.getInstance().wipe();
        GDAndroid.getInstance().activityInit(Robolectric.buildActivity(Activity.class).create().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("authorized", "locked", "authorized", "wiped"), events);
        assertTrue(ContainerState.getInstance().isWiped());
        try {
            GDAndroid.getInstance().openChangePasswordUI();
            fail();
        } catch (GDNotAuthorizedError expected) {
        }
    }

    @Test
    public void changedPolicyAndConfigAreAnnounced() throws Exception {
        startAuthorized(settings);
        Files.write(settings.toPath(), ("{\"applicationPolicy\":{\"maxTabs\":5},"
                + "\"applicationConfig\":{\"copyPasteOn\":false,\"servers\":[\"a\"]}}").getBytes("UTF-8"));
        // Only maxTabs changed, from 3 to 5, so just the policy event fires. The unchanged config
        // and the removed userId announce nothing.
        GDRuntime.getInstance().reloadSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("authorized", "policy {maxTabs=5}"), events);
    }

    @Test
    public void entitlementsAreNoneUntilSet() {
        startAuthorized(settings);
        final List<List> answers = new ArrayList<List>();
        GDEntitlementVersionsRequestCallback callback = new GDEntitlementVersionsRequestCallback() {
            public void onReceivedEntitlementVersions(int status, int lastResult, List versions) {
                assertEquals(0, lastResult);
                answers.add(versions);
            }
        };
        GDAndroid.getInstance().getEntitlementVersions("com.solmetro.feature.appstore", callback);
        // Setting the entitlement fires the "entitlements" event. The request made before it
        // answers with an empty list, and the one after answers with ["1.0"].
        GDRuntime.getInstance().setEntitlement("com.solmetro.feature.appstore", Collections.singletonList("1.0"));
        GDAndroid.getInstance().getEntitlementVersions("com.solmetro.feature.appstore", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Collections.emptyList(), Arrays.asList("1.0")), answers);
        assertEquals(Arrays.asList("authorized", "entitlements"), events);
    }

    @Test
    public void serviceProvidersComeFromTheServicesRegistry() throws Exception {
        Activity activity = startAuthorized(settings);
        String me = RuntimeEnvironment.getApplication().getPackageName();
        // Registers this application itself as the provider of the send-email service at version
        // 1.0.0.0.
        ServicesRegistryEntry entry = new ServicesRegistryEntry("Salesforce1", "1.8.0", me);
        entry.addServiceItem(new ServiceItem("com.good.gdservice.send-email", "1.0.0.0"));
        GTServiceDiscovery.registerServices(activity, entry);

        Vector<GDAppDetail> apps = GDAndroid.getInstance().getApplicationDetailsForService("com.good.gdservice.send-email", "1.0.0.0");
        assertEquals(1, apps.size());
        // Both the application id and the address come back as the package name registered above.
        assertEquals(Arrays.asList(me, me), Arrays.asList(apps.get(0).getApplicationId(), apps.get(0).getAddress()));
        assertTrue(GDAndroid.getInstance().getApplicationDetailsForService("com.good.gdservice.send-email", "2.0.0.0").isEmpty());
    }
}
