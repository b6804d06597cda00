/*
 * Receives the profile that ProfileFetcher builds from a lookup response.
 */
package com.solmetro.launcher.profile;

public interface ProfileCallback
{
    void onProfileLoaded( ProfileData profile );
}
