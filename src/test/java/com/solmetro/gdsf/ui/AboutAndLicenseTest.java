package com.solmetro.gdsf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.androidsdk.R;
import com.solmetro.salesforce1.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutAndLicenseTest {

    private Activity settings;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        AppRun.signIn("https://acme.my.salesforce.com");
        AppRun.startApp(AppRun.launcherIntent());
        settings = AppRun.start(new Intent(AppRun.app(), SettingsActivity.class));
    }

    /** Taps the settings row at the position and opens the screen it starts. */
    private Activity open(int position) throws Exception {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return AppRun.start(AppRun.nextStarted());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheProductGdAndLauncherVersions() throws Exception {
        Activity about = open(0);
        assertTrue(about instanceof AboutActivity);
        assertEquals("About", about.getTitle().toString());
        assertEquals("Salesforce1 1.8.0 (build 1012)", text(about, R.id.product_version));
        assertEquals("Good Dynamics 2.1.0.0", text(about, R.id.gd_version));
        assertEquals("Launcher 2.3.0.106", text(about, R.id.launcherlib_version));
        int[] at = new int[2];
        about.findViewById(R.id.product_version).getLocationInWindow(at);
        assertTrue("below the action bar", at[1] >= about.getActionBar().getHeight());
        AppRun.screenshot(about, "about");
    }

    @Test
    public void licenseShowsTheLicenceText() throws Exception {
        Activity license = open(1);
        assertTrue(license instanceof LicenseActivity);
        assertEquals("License", license.getTitle().toString());
        assertTrue(license.findViewById(android.R.id.content).toString(), found(license.getWindow().getDecorView(),
                "This application includes Apache Cordova, licensed under the Apache License, Version 2.0"));
        AppRun.screenshot(license, "license");
    }

    private static boolean found(android.view.View view, String start) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().startsWith(start);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (found(group.getChildAt(i), start)) {
                    return true;
                }
            }
        }
        return false;
    }
}
