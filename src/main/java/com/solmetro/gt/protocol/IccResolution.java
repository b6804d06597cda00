package com.solmetro.gt.protocol;

/**
 * Where an ICC address leads: the package, its receiving activity or ICC service, the ICC version it speaks.
 */
public final class IccResolution {
    private final boolean installed;
    private final String packageName;
    private String activityName;
    private final String serviceName;
    private final String version;
    private final String address;

    public IccResolution(boolean installed, String packageName, String activityName, String serviceName, String version, String address) {
        this.installed = installed;
        this.packageName = packageName;
        this.activityName = activityName;
        this.serviceName = serviceName;
        this.version = version;
        this.address = address;
    }

    public final boolean isInstalled() {
        return installed;
    }

    public final boolean isResolved() {
        return installed;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getActivityName() {
        return activityName;
    }

    public final void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public final String getServiceName() {
        return serviceName;
    }

    /** @return the service the peer is reached through (protocol 2 and later), or null */
    public final String getVersionInfo() {
        return serviceName;
    }

    public final String getVersion() {
        return version;
    }

    public final String getAppKey() {
        return address;
    }

    public final String getApplication() {
        return address;
    }

    public final String getAddress() {
        return address;
    }
}
