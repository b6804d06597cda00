package com.solmetro.launcher.profile;

public abstract interface ProfileCallback
{
    public abstract void onProfileLoaded( ProfileData profile );
}
