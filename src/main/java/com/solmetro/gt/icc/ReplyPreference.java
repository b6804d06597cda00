package com.solmetro.gt.icc;

/**
 * Which application should be in front once a request or reply has been delivered.
 */
public final class ReplyPreference {

    public enum ForegroundPreference {
        PreferMeInForeground,
        PreferPeerInForeground,
        NoForegroundPreference;

        public static ForegroundPreference fromOrdinal(int ordinal) {
            return values()[ordinal];
        }

        public static ForegroundPreference fromValue(Integer value) {
            return fromOrdinal(value.intValue());
        }
    }
}
