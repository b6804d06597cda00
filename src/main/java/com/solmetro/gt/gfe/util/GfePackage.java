package com.solmetro.gt.gfe.util;

/**
 * An installed GFE application: its package, ICC receiving activity and ICC version.
 */
public final class GfePackage {
    private final String packageName;
    private final String iccReceivingActivityName;
    private final String versionName;

    public GfePackage(String packageName, String iccReceivingActivityName, String versionName) {
        this.packageName = packageName;
        this.iccReceivingActivityName = iccReceivingActivityName;
        this.versionName = versionName;
    }

    public final String getIccReceivingActivityName() {
        return iccReceivingActivityName;
    }
}
