/*
 * Main-thread step of a profile load. It merges a freshly fetched profile into ProfileFragment's
 * shared cache, redraws the owning fragment, and clears its loader so a later load can start.
 */
package com.solmetro.launcher;

import android.text.TextUtils;

class ProfileUpdateRunnable implements Runnable {
    final ProfileFragment.ProfileLoaderThread thread;
    final ProfileFragment.ProfileInfo profile;

    ProfileUpdateRunnable(ProfileFragment.ProfileLoaderThread thread, ProfileFragment.ProfileInfo profile) {
        this.thread = thread;
        this.profile = profile;
    }

    @Override
    public void run() {
        if (this.profile != null) {
            if (ProfileFragment.sharedProfile == null) {
                ProfileFragment.sharedProfile = this.profile;
            } else {
                // Existing values are kept when the new fetch has no name or photo, so a partial
                // fetch never erases earlier data.
                if (!TextUtils.isEmpty(this.profile.name)) {
                    ProfileFragment.sharedProfile.name = this.profile.name;
                }

                if (this.profile.photo != null) {
                    ProfileFragment.sharedProfile.photo = this.profile.photo;
                }
            }
        }

        this.thread.fragment.updateProfileView();
        this.thread.fragment.loaderThread = null;
    }
}
