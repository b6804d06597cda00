package com.solmetro.gd;

/**
 * An application that provides a service, as found by <code>GDAndroid.getApplicationDetailsForService</code>.
 */
public class GDAppDetail {

    private final String applicationId;

    private final String address;

    public GDAppDetail(String applicationId, String address) {
        this.applicationId = applicationId;
        this.address = address;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The address to send ICC messages to. */
    public String getAddress() {
        return address;
    }
}
