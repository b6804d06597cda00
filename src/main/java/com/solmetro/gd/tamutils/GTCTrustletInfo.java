package com.solmetro.gd.tamutils;

/**
 * The GTCTrustletInfo class contains names and version numbers of the GTC trustlets.
 */
public class GTCTrustletInfo {

    /**
     * Each trustlet's name, major, minor and VSN match the parameters of
     * LocalImageStore.resolveVersion(name, preferredMajor, minor, vsn).
     */
    public static final String SMIME_NAME = "gtc-smime";
    public static final int SMIME_VSN = 1;

    public static final int SMIME_MAJOR = 0;  // major version number
    public static final int SMIME_MINOR = 1;  // minor version number

    public static final String PASSWD_NAME = "gtc-passwd";
    public static final int PASSWD_VSN = 1;

    public static final int PASSWD_MAJOR = 1;
    public static final int PASSWD_MINOR = 1;

    public static final String PASSWD_TUI_NAME = "gtc-passwd-tui";
    public static final int PASSWD_TUI_VSN = 1;

    public static final int PASSWD_TUI_MAJOR = 1;
    public static final int PASSWD_TUI_MINOR = 1;

}
