/*
 * Tests LaunchpadController's section and quick-action adapters and what tapping an entry does.
 * setUp resets the launcher, starts GDRuntime with no servers, installs four GD apps and
 * initializes an authorized HostingApp. The first test shows entries held back until the section
 * policy or the App Store entitlement allows them, and an app replaced when package broadcasts
 * arrive. The second shows a plain app launched through its main activity, and a section of the
 * hosting app handed back as the launchpad's result.
 */
package com.solmetro.launcher.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.BaseAdapter;

import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.LauncherTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchpadControllerTest {

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.resetLauncher();
        LauncherTestSupport.settings(new JSONObject());
        LauncherTestSupport.installGdApp("com.solmetro.share", "Share", null, null);
        // The Work app supplies the Email and Calendar sections and the New Email quick action;
        // the tests below find Email only once its section policy is set.
        LauncherTestSupport.installGdApp("com.solmetro.gcs", "Work", "?email=Email;calendar=Calendar", "compose=New Email");
        // The Access app's App Store section is the one that waits for the App Store entitlement.
        LauncherTestSupport.installGdApp("com.solmetro.gdgma", "Access", "appstore=App Store", null);
        LauncherTestSupport.installGdApp("com.solmetro.goodconnect", "Connect", null, null);
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        HostingApp.getInstance().setAuthorized(true);
    }

    /**
     * Labels in adapter order; every item is expected to be a LaunchTarget.
     */
    private static List<String> labels(BaseAdapter adapter) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((LaunchTarget) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    /**
     * A package broadcast with a "package:" data URI, then an idle so the receiver's work runs
     * before the caller checks.
     */
    private static void packageEvent(String action, String pkg) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        LauncherTestSupport.idle();
    }

    @Test
    public void appsAppearInOrderFilteredByPolicyAndEntitlementAndFollowPackageChanges() throws Exception {
        LaunchpadController controller = LaunchpadController.getInstance();
        // Idling lets the controller finish the loading it posted to the main looper.
        LauncherTestSupport.idle();
        // Email needs a section policy, App Store the App Store entitlement: neither is given
        assertEquals(Arrays.asList("Calendar", "Connect", "Share", "Salesforce1"), labels(controller.getSectionAdapter()));
        assertEquals(Collections.singletonList("New Email"), labels(controller.getQuickActionAdapter()));

        HashMap<String, Boolean> policies = new HashMap<String, Boolean>();
        // Policy keys are the package name plus "." plus the section's action.
        policies.put("com.solmetro.gcs.email", true);
        HostingApp.getInstance().setSectionPolicy(policies);
        GDRuntime.getInstance().setEntitlement("com.solmetro.feature.appstore", Collections.singletonList("1.0"));
        // The controller captured earlier is still the one checked after this call.
        LaunchpadController.getInstance();
        LauncherTestSupport.idle();
        assertEquals(Arrays.asList("Email", "Calendar", "Connect", "App Store", "Share", "Salesforce1"),
                labels(controller.getSectionAdapter()));

        // The package leaves the package manager before the removal broadcast, so a reload no
        // longer sees it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.solmetro.share");
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.solmetro.share");
        LauncherTestSupport.installGdApp("com.solmetro.goodshare.enterprise", "Share Enterprise", null, null);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.solmetro.goodshare.enterprise");
        // The replacement app takes the removed app's place before the final entry.
        assertEquals(Arrays.asList("Email", "Calendar", "Connect", "App Store", "Share Enterprise", "Salesforce1"),
                labels(controller.getSectionAdapter()));
    }

    @Test
    public void tapLaunchesTheAppOrHandsTheSectionToTheHostingApp() throws Exception {
        LaunchPadActivity launchpad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        BaseAdapter sections = LaunchpadController.getInstance().getSectionAdapter();
        ((LaunchTarget) sections.getItem(labels(sections).indexOf("Connect"))).launch(launchpad);
        // Connect has no sections, so its entry starts the app's MainActivity and finishes the
        // launchpad.
        Intent started = shadowOf(launchpad).getNextStartedActivity();
        assertEquals("com.solmetro.goodconnect.MainActivity", started.getComponent().getClassName());
        assertTrue(launchpad.isFinishing());

        // a section of the hosting app itself goes back to it as the launchpad's result
        LaunchPadActivity second = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        // A section whose package is the hosting app's own, with action "settings".
        SectionDescriptor own = new SectionDescriptor("Settings", null, second.getPackageName(), "settings", 1, false);
        new GoodAppSection(own).launch(second);
        // Instead of starting anything, the section sets result code 200 with its action as the
        // "action" extra and finishes the launchpad.
        assertEquals(200, shadowOf(second).getResultCode());
        assertEquals("settings", shadowOf(second).getResultIntent().getStringExtra("action"));
        assertTrue(second.isFinishing());
    }
}
