/*
 * Base of launchpad entries. It keeps the icon, label, package and class name that subclasses set
 * through the constructor and use when launch is called with the activity to start from.
 */
package com.solmetro.launcher.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * An entry of the launchpad: an app or one of its sections.
 */
public abstract class LaunchTarget {
    protected Drawable icon;
    protected String label;
    protected String packageName;
    /**
     * For an AppLauncher this is the launch activity's class name, which may be empty.
     */
    protected String className;

    public LaunchTarget(Drawable icon, String label, String packageName, String className) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.className = className;
    }

    public abstract void launch(Activity activity);

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }
}
