package com.solmetro.gt.api;

/**
 * The container on the phone, which activates and controls its sub-containers on paired devices.
 */
public interface MainContainer extends Container {
    boolean allowsSubContainers();

    String getPolicy(String deviceId);

    void setPolicy(String policy, String address);

    void rejectIncompatibleClient();
}
