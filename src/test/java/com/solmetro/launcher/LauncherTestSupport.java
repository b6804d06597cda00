/*
 * Builds each test's surroundings. resetLauncher nulls or empties the launcher's static singletons
 * by reflection, so it must run first. startServices writes the given data to a temporary JSON
 * file, starts EnterpriseWebServices on it and points three GD service names at its loopback port.
 * It then calls settings, which writes the GD settings file and restarts and authorizes GDRuntime.
 * installGdApp registers fake packages and activities with Robolectric's package manager, and idle
 * and waitFor pump the main looper while background work completes.
 */
package com.solmetro.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.solmetro.enterprise.EnterpriseWebServices;
import com.solmetro.gd.runtime.GDRuntime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Sets up the launcher's world for a test: the GD runtime's settings, the enterprise web services, GD apps. */
public class LauncherTestSupport {
    /**
     * The user id written into the GD settings; tests also use it as the key for this user's
     * presence and directory data.
     */
    public static final String USER = "jane.doe@solmetro.com";

    /** The launcher keeps singletons; each test starts from none. */
    public static void resetLauncher() throws Exception {
        // The previous test's presence manager is sent message 7899 on its handler, if it has one,
        // before its reference is cleared below, after which that manager can no longer be
        // reached.
        Object presence = ((AtomicReference) field("com.solmetro.launcher.presence.PresenceManager", "instance")).get();
        if (presence != null) {
            Field handler = presence.getClass().getDeclaredField("presenceHandler");
            handler.setAccessible(true);
            if (handler.get(presence) != null) ((android.os.Handler) handler.get(presence)).sendEmptyMessage(7899);
        }
        // Pairs of class name and static field name, each set to null in turn; Field.set only
        // succeeds on static fields that are neither final nor primitive.
        String[][] statics = {
                {"com.solmetro.launcher.controller.LaunchpadController", "instance"},
                {"com.solmetro.launcher.controller.LaunchpadController", "appLabel"},
                {"com.solmetro.launcher.controller.PackageReceiver", "instance"},
                {"com.solmetro.launcher.policies.PolicyManager", "instance"},
                {"com.solmetro.launcher.comms.ConnectivityMonitor", "instance"},
                {"com.solmetro.launcher.CoachMarks", "seenMarks"},
                {"com.solmetro.launcher.ProfileFragment", "sharedProfile"},
                {"com.solmetro.launcher.ProfileFragment", "presenceInfo"}};
        for (String[] s : statics) {
            // Class.forName also initializes the class if no earlier test has loaded it.
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        ((AtomicReference) field("com.solmetro.launcher.HostingApp", "instance")).set(null);
        ((AtomicReference) field("com.solmetro.launcher.presence.PresenceManager", "instance")).set(null);
        ((AtomicReference) field("com.solmetro.launcher.profile.ProfileManager", "sInstance")).set(null);
        ((AtomicBoolean) field("com.solmetro.launcher.policies.AppStoreEntitlement", "entitled")).set(false);
        ((Collection) field("com.solmetro.launcher.utils.EventBus", "subscriptions")).clear();
        ((Map) field("com.solmetro.launcher.utils.NetworkUtils", "tokens")).clear();
    }

    /**
     * Returns the static field's current value, so the holders handled after the loop (atomics, a
     * collection and a map) are emptied in place.
     */
    private static Object field(String cls, String name) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the web services on its data and points the GD runtime's servers for the three services at it. */
    public static EnterpriseWebServices startServices(JSONObject data) throws Exception {
        // The services read their data from this temporary file.
        File dataFile = File.createTempFile("webservices", ".json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        EnterpriseWebServices services = EnterpriseWebServices.start(dataFile);
        JSONObject servers = new JSONObject();
        for (String service : new String[]{"followme", "presence", "directory"}) {
            servers.put("com.solmetro.gdservice.enterprise." + service, new JSONArray().put(
                    new JSONObject().put("server", "http://127.0.0.1").put("port", services.getPort()).put("priority", 1)));
        }
        // settings restarts the runtime, so these servers replace whatever an earlier call
        // configured.
        settings(servers);
        return services;
    }

    /** The GD runtime's settings (user and servers) and an authorized container. */
    public static void settings(JSONObject servers) throws Exception {
        File settings = File.createTempFile("gd-settings", ".json");
        // The settings document has just two keys, userId and servers.
        JSONObject json = new JSONObject().put("userId", USER).put("servers", servers);
        Files.write(settings.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        GDRuntime runtime = GDRuntime.getInstance();
        // Resetting before the new file is set and the runtime started drops the previous test's
        // settings; authorize then gives the container the authorized state tests expect.
        runtime.reset();
        runtime.setSettingsFile(settings);
        runtime.start(RuntimeEnvironment.getApplication(), null);
        runtime.authorize();
        // Runs the callbacks that start and authorize posted to the main looper.
        idle();
    }

    /** Installs a GD application (one taking ICC commands) with a launcher activity and its launchpad sections. */
    public static void installGdApp(String pkg, String label, String items, String featured) {
        // items and featured become application metadata strings in "key=Label;key=Label" form;
        // passing null leaves that key out.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.metaData = new Bundle();
        if (items != null) info.applicationInfo.metaData.putString("com.solmetro.launcher.items", items);
        if (featured != null) info.applicationInfo.metaData.putString("com.solmetro.launcher.featured", featured);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Each app gets an ICC activity answering the ICC command action and a main activity with
        // the MAIN/LAUNCHER filter; each activity is registered before its filter is added.
        ComponentName icc = new ComponentName(pkg, pkg + ".IccActivity");
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(icc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(icc,
                new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    public static void idle() {
        // Runs only tasks already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock advancing) while background threads work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, true);
    }

    /** As waitFor, the main looper's clock standing still unless advanceClock: no timer comes due meanwhile. */
    public static void waitFor(Callable<Boolean> condition, boolean advanceClock) throws Exception {
        // A 15-second wall-clock limit; the condition is checked before any pumping, so one that
        // already holds returns at once. Each round advances the looper 100 ms (or 0 ms) and
        // sleeps 10 ms of real time, letting background threads progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceClock ? 100 : 0));
            Thread.sleep(10);
        }
    }
}
