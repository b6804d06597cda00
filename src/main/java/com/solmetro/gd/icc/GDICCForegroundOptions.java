package com.solmetro.gd.icc;

public enum GDICCForegroundOptions {
    /**
     * Bring the app to the foreground.
     */
    PreferMeInForeground,
    /**
     * Bring the peer app to the foreground.
     */
    PreferPeerInForeground,
    /**
     * Do not specify preference.
     */
    NoForegroundPreference;

    /**
     * Maps 0 to PreferMeInForeground and 1 to PreferPeerInForeground; every other value, including
     * negative ones, gives NoForegroundPreference.
     */
    public static GDICCForegroundOptions createFromOrdinal(int ordinal) {
        return (ordinal == 0 ?
                PreferMeInForeground :
                (ordinal == 1 ? PreferPeerInForeground : NoForegroundPreference));
    }
}
