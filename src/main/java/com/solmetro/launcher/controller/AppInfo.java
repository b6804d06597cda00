/*
 * Holds one app's package, label, icon, launch activity class, enabled flag and three section
 * lists: regular, featured and hidden. Nothing changes after construction, and only code in this
 * package can build it or read the label, icon and launch activity.
 */
package com.solmetro.launcher.controller;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A GD application of the launchpad with the sections it offers.
 */
public class AppInfo {
    private final String packageName;
    private final String label;
    private final Drawable icon;
    private final String launchActivity;
    private final boolean enabled;
    private final List items;
    private final List featuredItems;
    private final List hiddenItems;

    AppInfo(String packageName, String label, Drawable icon, String launchActivity, boolean enabled,
            List items, List featuredItems, List hiddenItems) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.launchActivity = launchActivity;
        this.enabled = enabled;
        this.items = items;
        this.featuredItems = featuredItems;
        this.hiddenItems = hiddenItems;
    }

    public String getPackageName() {
        return packageName;
    }

    String getLabel() {
        return label;
    }

    Drawable getIcon() {
        return icon;
    }

    String getLaunchActivity() {
        return launchActivity;
    }

    /**
     * True when the app has regular or hidden sections; featured ones alone don't count, so an app
     * offering only quick actions reports none. Both lists must be non-null.
     */
    public boolean hasItems() {
        return !items.isEmpty() || !hiddenItems.isEmpty();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List getItems() {
        return items;
    }

    public List getFeaturedItems() {
        return featuredItems;
    }

    public List getHiddenItems() {
        return hiddenItems;
    }
}
