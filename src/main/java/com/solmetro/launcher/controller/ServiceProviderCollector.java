/*
 * Adds to the given set the package of every activity that answers the ICC command action, keeping
 * only names that look like Java package names.
 */
package com.solmetro.launcher.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.solmetro.launcher.HostingApp;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Collects the installed GD applications: those that take ICC commands.
 */
public class ServiceProviderCollector implements PackageCollector {
    /**
     * Needs two or more dot-separated parts, each a letter followed by word characters:
     * "com.example" matches, while "example" and "com.1x" don't.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("[A-Za-z][\\w]*(\\.[A-Za-z][\\w]*)+");

    public static boolean isValidPackage(String packageName) {
        return packageName != null && PACKAGE_PATTERN.matcher(packageName).matches();
    }

    @Override
    public void collectPackages(Set packages) {
        Context context = HostingApp.getInstance().getContext();
        Intent iccCommand = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(iccCommand, 0)) {
            String packageName = info.activityInfo.packageName;
            // A package with several matching activities is added once, since the set keeps no
            // duplicates.
            if (isValidPackage(packageName)) {
                packages.add(packageName);
            }
        }
    }
}
