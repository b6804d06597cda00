/*
 * Holds a display name and an optional icon with no setters; ProfileFetcher.buildProfile passes a
 * null icon when no photo or initials were available.
 */
package com.solmetro.launcher.profile;

import android.graphics.drawable.Drawable;

public class ProfileData
{
    
    private String name;
    
    private Drawable icon;
    
    public ProfileData(Drawable icon, String name) {
        super();
        this.icon = icon;
        this.name = name;
    }

    /**
     * @return the icon
     */
    public Drawable getIcon()
    {
        return icon;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }
    
}
