/*
 * Tests how the resolver picks the GFE package from the apps that handle ICC commands, and how it
 * normalizes package names.
 */
package com.solmetro.gt.gfe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GfePackageResolverTest {

    /**
     * Installs a package with IccVersionName 2.1 metadata and one activity filtering the ICC
     * command action.
     */
    private static void installIccApp(Context context, String packageName, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("IccVersionName", "2.1");
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName icc = new ComponentName(packageName, activity);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(icc);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(icc,
                new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
    }

    @Test
    public void findsTheInstalledGfeAndNoneAmongOtherGdApps() {
        Context context = RuntimeEnvironment.getApplication();
        installIccApp(context, "com.example.gdapp", "com.example.gdapp.IccReceivingActivity");
        // An ICC app with an unrelated package name is not taken as the GFE, and the result is
        // null rather than an exception.
        assertNull(GfePackageResolver.findGfePackage(context));

        installIccApp(context, "com.good.android.gfe", "com.good.android.gfe.IccReceivingActivity");
        assertEquals("com.good.android.gfe.IccReceivingActivity", GfePackageResolver.findGfePackage(context).getIccReceivingActivityName());
        // Normalizing turns the betagfe segment into gfe and keeps the rest of the name.
        assertEquals("com.good.android.gfe.corp.acme", GfePackageResolver.normalizePackageName("com.good.android.betagfe.corp.acme"));
    }

    @Test
    public void findsAGfeInstalledUnderANameOtherThanItsNormalizedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The installed package name differs from the normalized one, yet the resolver still finds
        // it and reports its activity name.
        installIccApp(context, "com.good.android.betagfe", "com.good.android.gfe.IccReceivingActivity");
        assertEquals("com.good.android.gfe.IccReceivingActivity", GfePackageResolver.findGfePackage(context).getIccReceivingActivityName());
    }
}
