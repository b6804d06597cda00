/*
 * Builds an AppInfo from the package manager: label, icon, the class of the package's launch
 * intent, the enabled flag, and three section lists parsed from manifest meta-data. Each section
 * becomes a SectionDescriptor carrying the app's icon and package, with type 1 for items, 2 for
 * featured and 3 for hidden.
 */
package com.solmetro.launcher.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.solmetro.launcher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a GD application's launchpad entry from the package manager. An application declares its sections in
 * meta-data of its manifest: "com.solmetro.launcher.items", ".featured" (quick actions) and ".hidden", each a list
 * of "action=Title" separated by ';'. An action written "?action" is a section governed by the section policies.
 */
public class AppInfoLoader {
    private static final String META_PREFIX = "com.solmetro.launcher.";
    private final Context context;

    public AppInfoLoader(Context context) {
        this.context = context;
    }

    public AppInfo loadAppInfo(String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app;
        try {
            app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(AppInfoLoader.class, "LAUNCHER_LIB", "Package " + packageName + " not found");
            // A package that is not installed gives null, so callers must check the result.
            return null;
        }
        String label = String.valueOf(pm.getApplicationLabel(app));
        Drawable icon = pm.getApplicationIcon(app);
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        // With no launch intent, or one without a component, the activity name is an empty string
        // rather than null.
        String launchActivity = launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : "";
        Bundle meta = app.metaData;
        return new AppInfo(packageName, label, icon, launchActivity, app.enabled,
                sections(meta, "items", 1, packageName, icon),
                sections(meta, "featured", 2, packageName, icon),
                sections(meta, "hidden", 3, packageName, icon));
    }

    private static List sections(Bundle meta, String kind, int type, String packageName, Drawable icon) {
        List sections = new ArrayList();
        // A missing meta-data bundle or key, or an empty value, gives an empty list.
        String declared = meta != null ? meta.getString(META_PREFIX + kind) : null;
        if (TextUtils.isEmpty(declared)) {
            return sections;
        }
        for (String entry : declared.split(";")) {
            int eq = entry.indexOf('=');
            // Entries without '=' or starting with it, such as "=Title", are skipped, and so is
            // the empty piece left by a trailing ';'.
            if (eq <= 0) continue;
            String action = entry.substring(0, eq).trim();
            boolean underPolicy = action.startsWith("?");
            // Example: " ?compose = New mail " gives action "compose" and title "New mail", marked
            // as under policy. The title is everything after the first '=', so it may itself
            // contain '='.
            if (underPolicy) action = action.substring(1);
            sections.add(new SectionDescriptor(entry.substring(eq + 1).trim(), icon, packageName, action, type, underPolicy));
        }
        return sections;
    }
}
